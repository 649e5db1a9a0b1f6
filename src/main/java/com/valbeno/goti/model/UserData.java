/*
 * Carries a user's name, phone and photo link. toHashMap puts them in a map keyed userName,
 * userPhone and userPhoto, which can be written as several children in one call.
 */
package com.valbeno.goti.model;

import java.util.HashMap;
import java.util.Map;

public class UserData {

    private final String userName, userPhone, userPhoto;

    public UserData(String userName, String userPhone, String userPhoto) {
        this.userName = userName;
        this.userPhone = userPhone;
        this.userPhoto = userPhoto;
    }

    public Map<String, Object> toHashMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("userName", userName);
        map.put("userPhone", userPhone);
        map.put("userPhoto", userPhoto);
        return map;
    }
}
