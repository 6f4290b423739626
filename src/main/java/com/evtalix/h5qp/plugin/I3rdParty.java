package com.evtalix.h5qp.plugin;

/**
 * The plugin wrapper's type. Nothing calls through it, so it declares nothing.
 */
public interface I3rdParty {
}
