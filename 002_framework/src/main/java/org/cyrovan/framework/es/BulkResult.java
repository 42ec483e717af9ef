/*
 * Holds a bulk write's outcome as two lists, item responses and item failures. Both start empty
 * rather than null, and Lombok generates the accessors.
 */
package org.cyrovan.framework.es;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;

/**
 * 批量操作结果
 *
 */
@Data
public class BulkResult {

	private List<DocWriteResponse> responses = new ArrayList<>();
	private List<BulkItemResponse.Failure> failures = new ArrayList<>();

}
