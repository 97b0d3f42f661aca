/*
 * Holds a site's day and month fatigue limits in package-private ints, reached through Lombok's
 * chained accessors.
 */
package com.zaltelio.tms.batch.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class SiteFatigueSettingInfo {

    public static final String KEY_FATIGUE_MONTH_LIMIT = "FATIGUE_MONTH_LIMIT";
    public static final String KEY_FATIGUE_DAY_LIMIT = "FATIGUE_DAY_LIMIT";

    int dayLimit;
    int monthLimit;

}
