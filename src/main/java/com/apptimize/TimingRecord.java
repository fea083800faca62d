/*
 * Mutable holder linking a TimingOwner to a start time, end time and duration, each stored exactly
 * as passed to the constructor.
 */
package com.apptimize;

class TimingRecord {
    final TimingOwner owner;

    public long startTime;
    public long endTime;
    public long duration;


    TimingRecord(TimingOwner owner, long startTime, long endTime, long duration) {
        this.owner = owner;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
    }
}
