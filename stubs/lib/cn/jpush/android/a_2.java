// Stand-in for the JPush client's internal class cn.jpush.android.a_2: a_3 names the SDK a report is sent for.
package cn.jpush.android;

public class a_2 {
    public static final String a_3 = "JPUSH";
}
