/*
 * Declares the custom push-message permission name as a constant for code to reference.
 */
package cn.lanbedor.xhzjcmi;

public final class Manifest {
    public static final class permission {
        /**
         * 推送消息权限
         */
        public static final String MIPUSH_RECEIVE = "cn.lanbedor.xhzjcmi.permission.MIPUSH_RECEIVE";
    }

}
