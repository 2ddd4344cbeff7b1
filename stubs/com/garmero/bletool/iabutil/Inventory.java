package com.garmero.bletool.iabutil;
/* SKELETON: compile-only placeholder, replaced by the real class. */
public class Inventory { public Purchase getPurchase(String s) { return null; } }
