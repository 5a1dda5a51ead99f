// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.operator.ports.metadata;

/**
 * A rule for the metadata that an operator's output ports show before it runs.
 */
public interface MDTransformationRule {
}
