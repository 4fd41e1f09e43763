package com.solvoza.shoutrboxxapp;

public class EnableFlag {
    public EnableFlag(boolean enabled) {
    }
}
