// Stand-in for the HP print SDK's PrintItem: base class of things to print.
package com.hp.mss.hpprint.model;

public abstract class PrintItem {
    public enum ScaleType {
        FILL_OR_CENTER
    }
}
