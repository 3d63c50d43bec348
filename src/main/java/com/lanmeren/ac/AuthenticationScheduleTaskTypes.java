/*
 * Describes the scheduler registration for the authentication task: job name, group, type and the
 * class to run. DEFAULT names AuthenticationScheduleTask.
 */
package com.lanmeren.ac;

public enum AuthenticationScheduleTaskTypes {
    DEFAULT("ACV3", "ACV3", "ACV3", "com.lanmeren.ac.AuthenticationScheduleTask");
    
    private String jobType;
    private String jobName;
    private String jobGroup;
    private String classFullname;
    
    /**
     * The parameter order is name, group, type, class, which differs from the field order. DEFAULT
     * uses the same value for the first three, but any new constant must follow the parameter
     * order.
     */
    private AuthenticationScheduleTaskTypes (String jobName, String jobGroup, String jobType, String classFullname) {
        this.jobName = jobName;
        this.jobType = jobType;
        this.jobGroup = jobGroup;
        this.classFullname = classFullname;
    }
    
    public String getJobGroup() {
        return jobGroup;
    }
    
    public String getClassFullname() {
        return classFullname;
    }
    
    public String getJobType() {
        return jobType;
    }
    
    public String getJobName () {
        return jobName;
    }
}
