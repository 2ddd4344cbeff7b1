package com.garmero.bletool;
/* SKELETON: compile-only placeholder, replaced by the real class. */
public class BLEToolActivity extends android.app.Activity {
}
