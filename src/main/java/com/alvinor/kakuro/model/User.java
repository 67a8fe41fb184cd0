/*
 * Carries one player's account data and progress: an id, a name, a passcode, a level number for
 * each of the four difficulties, and a list of LevelSolveRecord for each difficulty plus one for
 * daily challenges. It holds data only, through getters and setters. No field is checked or given
 * a default, so every level and list is null until set, and each setter keeps the object it is
 * given.
 */
package com.alvinor.kakuro.model;

import java.util.List;

public class User {
    private String userId;
    private String userName;
    private String passcode;
    /**
     * These are boxed Integer rather than int, so an unset level is null, not zero, and any code
     * that unboxes it must handle that case.
     */
    private Integer extremeLevel;
    private Integer hardLevel;
    private Integer normalLevel;
    private Integer easyLevel;
    /**
     * Records use the same four difficulty buckets as the level fields, and daily challenge
     * results go separately into dailyRecord.
     */
    private List<LevelSolveRecord> easyRecord;
    private List<LevelSolveRecord> normalRecord;
    private List<LevelSolveRecord> hardRecord;
    private List<LevelSolveRecord> extremeRecord;
    private List<LevelSolveRecord> dailyRecord;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getExtremeLevel() {
        return extremeLevel;
    }

    public void setExtremeLevel(Integer extremeLevel) {
        this.extremeLevel = extremeLevel;
    }

    public Integer getHardLevel() {
        return hardLevel;
    }

    public void setHardLevel(Integer hardLevel) {
        this.hardLevel = hardLevel;
    }

    public Integer getNormalLevel() {
        return normalLevel;
    }

    public void setNormalLevel(Integer normalLevel) {
        this.normalLevel = normalLevel;
    }

    public Integer getEasyLevel() {
        return easyLevel;
    }

    public void setEasyLevel(Integer easyLevel) {
        this.easyLevel = easyLevel;
    }

    public List<LevelSolveRecord> getEasyRecord() {
        return easyRecord;
    }

    public void setEasyRecord(List<LevelSolveRecord> easyRecord) {
        this.easyRecord = easyRecord;
    }

    public List<LevelSolveRecord> getNormalRecord() {
        return normalRecord;
    }

    public void setNormalRecord(List<LevelSolveRecord> normalRecord) {
        this.normalRecord = normalRecord;
    }

    public List<LevelSolveRecord> getHardRecord() {
        return hardRecord;
    }

    public void setHardRecord(List<LevelSolveRecord> hardRecord) {
        this.hardRecord = hardRecord;
    }

    public List<LevelSolveRecord> getExtremeRecord() {
        return extremeRecord;
    }

    public void setExtremeRecord(List<LevelSolveRecord> extremeRecord) {
        this.extremeRecord = extremeRecord;
    }

    public List<LevelSolveRecord> getDailyRecord() {
        return dailyRecord;
    }

    public void setDailyRecord(List<LevelSolveRecord> dailyRecord) {
        this.dailyRecord = dailyRecord;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }
}
