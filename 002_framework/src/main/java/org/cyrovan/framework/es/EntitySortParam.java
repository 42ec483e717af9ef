package org.cyrovan.framework.es;

import lombok.Builder;
import lombok.Data;
import org.cyrovan.framework.bean.Sort;

/**
 * 排序参数
 */
@Data
@Builder
public class EntitySortParam {
    // 排序字段
    private String field;
    // 排序方向，除ASC外均为降序
    private Sort sort;
}
