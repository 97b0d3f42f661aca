/*
 * Adds no fields or methods of its own to Schedule.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BaseSchedule extends Schedule {
}
