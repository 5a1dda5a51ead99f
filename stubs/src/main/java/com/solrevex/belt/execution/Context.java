// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.belt.execution;

/**
 * The context that table operations run in; this stand-in runs them in the calling thread.
 */
public final class Context {
}
