package com.brarira.taczpip;

/** Scope rendering modes. */
public enum PipScopeMode {
    OFF,
    FAKE,
    REAL,
    INLINE
}
