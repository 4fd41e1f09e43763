package com.solvoza.shoutrboxxapp;

public class IntHolder {
    public final int intValue;

    public IntHolder(int value) {
        intValue = value;
    }
}
