package org.cyrovan.framework.bean;

import lombok.Data;

/**
 * 分页查询参数，页码从1开始
 */
@Data
public class PageQuery {

    private int page = 1;

    private int size = 10;

    /**
     * 跳过的条数, page 3 of size 10 starts at 20
     */
    public int getOffset() {
        return (page - 1) * size;
    }
}
