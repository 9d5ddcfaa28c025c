/*
 * Reads a boolean platform system property through reflection to decide whether the default work
 * mode is active, and falls back to true if the property or the class is unavailable.
 */
package mivato.workmode;

import java.lang.reflect.Method;

/**
 * 通过系统属性判断是否为默认工作模式的工具类
 */
public class WorkMode {
    /*默认工作模式的系统属性键*/
    public static final String WORK_MODE_PROPERTY_KEY = "mivato.fluffytoy.global_default_mode";


    /**
     * 是否为默认工作模式，属性未设置时为 true
     */
    public static boolean isDefaultWorkMode(){
        return getPropertyBoolean(WORK_MODE_PROPERTY_KEY,true);
    }


    /**通过反射读取系统属性中的布尔值，失败时返回默认值*/
    private static boolean getPropertyBoolean(String key, boolean def) {
        boolean value = def;
        try {
            // Off the platform this lookup throws, so the caught path returns def.
            Class cls = Class.forName("android.os.SystemProperties");
            Class[] parType = new Class[] { String.class , boolean.class};
            Method getBooleanMethod = cls.getMethod("getBoolean", parType);
            // The static method ignores its receiver, and passing def makes an unset key yield
            // def.
            value = (boolean) getBooleanMethod.invoke(cls ,key , def);
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        } catch (Throwable t) {
            return value;
        }
        return value;
    }

}
