package com.apptimize;

// Something that shows a bitmap and reports its size (see BitmapSizeJson).
interface BitmapOwner {
}
