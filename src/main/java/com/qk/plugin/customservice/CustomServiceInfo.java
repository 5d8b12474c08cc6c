/*
 * Holds the player's account and role details that a game sets before opening the chat, as one
 * object shared by the whole process. Each value is a plain string with a getter and a setter.
 * Whatever the game sets through getInstance is what any later getInstance caller reads back.
 */
package com.qk.plugin.customservice;

import android.content.Context;

/**
 * 游戏设置的玩家信息（每个应用一份）
 */
public class CustomServiceInfo {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static CustomServiceInfo instance;
	/**
	 * Every value starts as null and stays null until its setter runs. Nothing here checks or
	 * trims them, so the product code " P100 " is stored with its spaces.
	 */
	private String productCode, uid, username, roleId, roleName, roleServer, roleParty, roleBalance, vipLevel, iconUrl;

	/**
	 * Synchronized so that two threads racing on the first call cannot create two instances.
	 */
	public static synchronized CustomServiceInfo getInstance(Context context) {
		if (instance == null) {
			instance = new CustomServiceInfo();
		}
		return instance;
	}

	public String getProductCode() { return productCode; }
	public void setProductCode(String productCode) { this.productCode = productCode; }
	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getRoleId() { return roleId; }
	public void setRoleId(String roleId) { this.roleId = roleId; }
	public String getRoleName() { return roleName; }
	public void setRoleName(String roleName) { this.roleName = roleName; }
	public String getRoleServer() { return roleServer; }
	public void setRoleServer(String roleServer) { this.roleServer = roleServer; }
	public String getRoleParty() { return roleParty; }
	public void setRoleParty(String roleParty) { this.roleParty = roleParty; }
	public String getRoleBalance() { return roleBalance; }
	public void setRoleBalance(String roleBalance) { this.roleBalance = roleBalance; }
	public String getVipLevel() { return vipLevel; }
	public void setVipLevel(String vipLevel) { this.vipLevel = vipLevel; }
	public String getIconUrl() { return iconUrl; }
	public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
}
