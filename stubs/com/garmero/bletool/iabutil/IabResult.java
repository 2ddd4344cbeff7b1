package com.garmero.bletool.iabutil;
/* SKELETON: compile-only placeholder, replaced by the real class. */
public class IabResult { public boolean isSuccess() { return false; } public boolean isFailure() { return true; } }
