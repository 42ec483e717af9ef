package org.cyrovan.framework.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 定时任务
 */
@Data
public class ScheduleJob {
  /** 任务ID */
  private Integer id;
  /** 执行任务的服务名 */
  private String serviceName;
  /** 执行任务的Bean */
  private String beanName;
  /** 执行任务的方法 */
  private String methodName;
  /** 方法参数，为空时调用无参方法 */
  private String params;
  /**
   * 是否异步执行，为false时任务运行期间持有Redis锁; Gson writes the field name, so Jackson reads
   * the same one
   */
  @JsonProperty("aSync")
  private Boolean aSync;
}
