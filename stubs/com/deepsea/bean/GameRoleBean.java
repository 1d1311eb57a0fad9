/* Stand-in for the publisher's SDK (a sign-in and billing service that is not served). */
package com.deepsea.bean;

/**
 * Fields are set without checks and read back only through reflection, as SDKEntry.describe does.
 */
public class GameRoleBean {
    private String type, roleid, rolename, level, server_id, server_name, hasGold, vip, roleCreateTime, sword, ext;

    public void setType(String type) { this.type = type; }
    public void setRoleid(String roleid) { this.roleid = roleid; }
    public void setRolename(String rolename) { this.rolename = rolename; }
    public void setLevel(String level) { this.level = level; }
    public void setServer_id(String server_id) { this.server_id = server_id; }
    public void setServer_name(String server_name) { this.server_name = server_name; }
    public void setHasGold(String hasGold) { this.hasGold = hasGold; }
    public void setVip(String vip) { this.vip = vip; }
    public void setRoleCreateTime(String roleCreateTime) { this.roleCreateTime = roleCreateTime; }
    public void setSword(String sword) { this.sword = sword; }
    public void setExt(String ext) { this.ext = ext; }
}
