package com.apptimize;

import android.content.res.Resources;

// Where drawable sources get the app's resources from.
interface ApptimizeContext {
    Resources getResources();
}
