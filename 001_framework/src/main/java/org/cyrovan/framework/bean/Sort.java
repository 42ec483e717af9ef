package org.cyrovan.framework.bean;

/**
 * 排序方向
 */
public enum Sort {
    /** 升序 */
    ASC,
    /** 降序 */
    DESC
}
