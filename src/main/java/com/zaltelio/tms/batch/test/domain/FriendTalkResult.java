/*
 * Holds one result record as String fields and fills it from a string map by reflection, matching
 * each public field name to a map key; Lombok supplies accessors whose setters return the object
 * for chaining.
 */
package com.zaltelio.tms.batch.test.domain;

import java.lang.reflect.Field;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FriendTalkResult {

    /**
     * Field names double as map keys in setData, so renaming a field changes which key fills it.
     */
    public String id;
    public String ft_type;
    public String status;
    public String priority;
    public String ad_flag;
    public String reserved_date;
    public String sender_key;
    public String phone_number;
    public String user_key;
    public String message;
    public String button_name;
    public String button_url;
    public String attachment_json;
    public String bill_code;
    public String img_url;
    public String img_file_path;
    public String img_click_url;
    public String request_uid;
    public String request_date;
    public String response_date;
    public String response_code;
    public String report_type;
    public String report_date;
    public String report_code;
    public String arrival_date;
    public String sender_code;
    public String etc1;
    public String etc2;
    public String etc3;
    public String etc4;
    public String etc5;
    public String etc6;
    public String yyyymm;


    // Fills every public field from the map entry with the same name
    public void setData(Map<String, String> map) {
        // getFields returns only public fields, so all fields declared here are covered; a key
        // absent from the map sets its field to null, discarding earlier values.
        Field[] fieldList = FriendTalkResult.class.getFields();
        for (Field field : fieldList) {
            try {
                field.set(this, map.get(field.getName()));
            }
            catch (IllegalArgumentException e) {
                // A failure is only printed, and the loop goes on to the remaining fields.
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
