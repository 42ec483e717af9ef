package org.cyrovan.framework.bean;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 分页结果
 */
@Data
public class PageData<T> {

    /** 总数 */
    private long count;

    /** 当前页数据，不为null */
    private List<T> list = new ArrayList<>();

    /** 页码 */
    private int page;

    /** 每页条数 */
    private int size;
}
