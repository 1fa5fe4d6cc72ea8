// Stand-in of the platform class kd.bos.schedule.api.RouteMode: how a job picks its executor (spelling as the platform's).
package kd.bos.schedule.api;

public enum RouteMode {
    RAMDOM, FIXED
}
