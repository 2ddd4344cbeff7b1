package com.garmero.bletool.iabutil;
/* SKELETON: compile-only placeholder, replaced by the real class. */
public class Purchase { public String getSku() { return ""; } public String getDeveloperPayload() { return ""; } }
