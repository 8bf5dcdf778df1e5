package kd.epm.epdm.business.upgrade;

/**
 * 明细账应用管理员角色权限项升级
 */
public class EpmlAdminPermItemUpgrade {

    public void excute() {
        throw new UnsupportedOperationException();
    }
}
