package org.cyrovan.framework.es;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * ES查询条件
 */
@Data
public class QueryExample {
    // 文档类型，为空时查询全部类型
    private String type;
    // 只获取ID，不获取_source
    private boolean onlyId;
    // 返回的字段
    private String[] includeFields;
    // 排除的字段
    private String[] excludeFields;
    // 查询项
    private List<QueryItem> items = new ArrayList<>();
}
