package com.solvoza.shoutrboxxapp;

public class EmptyMarker {
}
