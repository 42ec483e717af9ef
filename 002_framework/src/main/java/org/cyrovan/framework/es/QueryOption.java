package org.cyrovan.framework.es;

/**
 * 查询选项
 */
public enum QueryOption {

    /** 且 */
    MUST,
    /** 或 */
    SHOULD,
    /** 不 */
    NOT,
    /** 只过滤 */
    FILTER;
}
