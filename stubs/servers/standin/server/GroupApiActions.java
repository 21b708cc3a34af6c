// Stand-in for the app's JSON API group paths (group/...): the group switches, managers and muted members.
package standin.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Function;

import static standin.server.ApiServer.caller;
import static standin.server.ApiServer.error;
import static standin.server.ApiServer.ok;
import static standin.server.RestServer.str;

final class GroupApiActions {
	private static final String[] SWITCHES = {"is_silence", "no_add_friend", "no_exit", "is_hide_all", "is_hide_normal", "is_show_nickname"};

	private GroupApiActions() {
	}

	static void register(Map<String, Function<JsonObject, ApiServer.Reply>> paths) {
		paths.put("group/setGroupSetting", GroupApiActions::setting);
		paths.put("group/setAdministrator", d -> role(d, true, m -> m.is_manager = 1));
		paths.put("group/delAdministrator", d -> role(d, true, m -> m.is_manager = 0));
		paths.put("group/setEstoppel", d -> role(d, false, m -> m.is_muted = 1));
		paths.put("group/delEstoppel", d -> role(d, false, m -> m.is_muted = 0));
	}

	/** {g_id, and any of the switches: 0 or 1}: the owner or a manager sets them. */
	private static ApiServer.Reply setting(JsonObject d) {
		Store.Group g = Store.get().groups.get(str(d, "g_id"));
		Store.User u = caller(d);
		Store.Member m = g == null || u == null ? null : g.members.get(u.user_uid);
		if (m == null || m.is_manager == 0)
			return error(Store.CODE_BAD_REQUEST, "only the owner or a manager");
		for (String k : SWITCHES) {
			if (d.has(k))
				g.menus.put(k, d.get(k).getAsInt());
		}
		return ok();
	}

	/**
	 * {g_id, user_uid}: managers are made by the owner alone; members are muted by the owner or a
	 * manager, never one of equal or higher rank.
	 */
	private static ApiServer.Reply role(JsonObject d, boolean ownerOnly, java.util.function.Consumer<Store.Member> change) {
		Store.Group g = Store.get().groups.get(str(d, "g_id"));
		Store.User u = caller(d);
		Store.Member me = g == null || u == null ? null : g.members.get(u.user_uid);
		Store.Member target = g == null ? null : g.members.get(str(d, "user_uid"));
		if (me == null || target == null || (ownerOnly ? me.is_manager != 2 : me.is_manager <= target.is_manager))
			return error(Store.CODE_BAD_REQUEST, "not allowed");
		change.accept(target);
		return ok();
	}
}
