package com.solvoza.shoutrboxxapp;

public class DebugFlag {
    public DebugFlag(boolean enabled) {
    }
}
