/*
 * Field descriptor whose name() simply returns getName().
 */
package org.cyrovan.framework.es;

/**
 * 字段定义
 */
public interface QueryField {

    String getName();

    default String name() {
        return getName();
    }

}
