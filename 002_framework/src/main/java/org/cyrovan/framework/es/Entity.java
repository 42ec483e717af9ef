/*
 * Search result type exposing its id; setScore receives hit relevance, ignored by default.
 */
package org.cyrovan.framework.es;

import java.io.Serializable;

/**
 * ES 实体
 */
public interface Entity {

    Serializable getId();

    default void setScore(float score) {}

}
