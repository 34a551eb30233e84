/*
 * Abstract serializable base with no members; results extend it.
 */
package com.ralmevio.eobject.core.analysis.model;

import java.io.Serializable;

/**
 * Base of analysis results.
 */
public abstract class IAnalysisResult implements Serializable {

    private static final long serialVersionUID = 1L;

}
