/*
 * Holds the current game's version numbers and the chosen server and role as plain strings, plus a
 * static flag for whether the game is a mobile or a console title. Callers fill it through the
 * setters and clear the server and role part with clean.
 */
package brasaria.android.info;

public class GameInfo {
	public final static String GameType_Online = "1";//手机游戏类型标志
	public final static String GameType_Console = "2";//主机游戏类型标志
	/**
	 * Static and mutable, so it is shared by all instances and defaults to the mobile type until
	 * reassigned.
	 */
	public static String GameType = GameType_Online;//游戏类型
	private String gameVersion;//游戏版本号
	private String gameResVersion;//游戏资源版本号
	private String gameServerName ;//游戏区服名称
	private String gameServerId ;//游戏区服Id
	private String roleName ;//角色名称
	private String roleId ;//角色Id
	private String roleLv ;//角色等级
	private String roleVipLv ;//角色VIP等级

	public String getGameServerName() {
		return gameServerName;
	}
	public void setGameServerName(String gameservername) {
		this.gameServerName = gameservername;
	}
	public String getGameServerId() {
		return gameServerId;
	}
	public void setGameServerId(String gameServerId) {
		this.gameServerId = gameServerId;
	}
	public String getRoleName() {
		return roleName;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	public String getRoleId() {
		return roleId;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	public String getRoleLv() {
		return roleLv;
	}
	public void setRoleLv(String rolelv) {
		this.roleLv = rolelv;
	}
	
	public String getRoleVipLv() {
		return roleVipLv;
	}
	public void setRoleVipLv(String roleviplv) {
		this.roleVipLv = roleviplv;
	}
	public String getGameVersion() {
		return gameVersion;
	}
	public String getGameResVersion() {
		return gameResVersion;
	}
	public void setGameVersion(String ver) {
		this.gameVersion = ver;
	}
	public void setGameResVersion(String resver) {
		this.gameResVersion = resver;
	}
	
	/**
	 * Sets server and role fields to empty strings rather than null; gameVersion and
	 * gameResVersion keep their values.
	 */
	public void clean(){
		this.gameServerId = "";
		this.gameServerName = "";
		this.roleId = "";
		this.roleName = "";
		this.roleLv = "";
		this.roleVipLv = "";
	}

}
