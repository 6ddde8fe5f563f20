// Backend stand-in for the aquarium app: a plain in-memory replacement for the app's server (which
// can't be had). It answers only the actions the app calls; nothing is persisted and there is no admin.
package backend;

import static backend.Actions.fail;
import static backend.Actions.list;
import static backend.Actions.ok;
import static backend.Actions.one;
import static backend.State.obj;
import static backend.State.str;

import backend.State.Device;
import backend.State.Group;
import backend.State.Message;
import backend.State.Mode;
import backend.State.Model;
import backend.State.Scene;
import backend.State.Slot;
import backend.State.User;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The equipment catalogue, the user's bound devices with their config and time slots, lamp modes and
 * colour scenes, and device groups. Device ids (USEREQUIPMENTID) double as DeviceConfig.ID.
 */
final class Devices {
  private Devices() {}

  static Map<String, Object> handle(String type, Backend.Req r) {
    State s = r.s;
    switch (type) {
      case "GetEquipment": {
        r.me();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, String> t : s.typeNames.entrySet()) {
          List<Map<String, Object>> children = new ArrayList<>();
          for (Model m : s.models) if (m.type.equals(t.getKey())) children.add(json(m));
          out.add(obj("EQUITPMENTTYPEID", t.getKey(), "EQUITPMENTTYPENAME", t.getValue(),
              "IMAGEURL", s.typeImages.get(t.getKey()), "ChildList", children));
        }
        return ok("获取成功", list(out));
      }
      case "GetEquipmentInfo": {
        r.me();
        Model m = model(s, r.get("equipmentID"));
        return ok("获取成功", list(one(obj("ID", str(m.id), "NAME", m.name,
            "CODE", m.code, "HELPIMAGEURL", m.helpImage, "BUYURL", m.buyUrl))));
      }
      case "AddUserEquipment":
        return add(r, r.me(), model(s, r.get("equipmentid")));
      case "GetUserEquipment": {
        User u = r.me();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Device d : s.devices) if (d.owner == u) out.add(json(d));
        for (Group g : s.groups) if (g.owner == u) out.add(json(s, g));
        return ok("获取成功", list(out));
      }
      case "DelUserEquipment": {
        Device d = device(r, "userEquipmentID");
        s.devices.remove(d);
        for (Group g : s.groups) g.members.remove(Integer.valueOf(d.id));
        return ok("删除成功");
      }
      case "UpdateUserEquipment": {
        Device d = device(r, "userEquipmentID");
        if (r.has("equipmentName")) d.name = r.need("equipmentName", "设备名不能为空");
        if (r.has("wifi")) d.wifi = r.get("wifi");
        if (r.has("mac")) d.mac = r.get("mac");
        return ok("修改成功");
      }
      case "GetUserEquipmentInfo":
        return ok("获取成功", list(one(detail(device(r, "userEquipmentid")))));
      case "GetUserEquipmentConfig":
        return ok("获取成功", list(one(config(s, device(r, "userEquipmentID")))));
      case "UpdateEquipmentConfig":
        return updateConfig(r, device(r, "userEquipmentID"));
      case "GetUserEquipmentTimeConfig":
        return ok("获取成功", list(slots(device(r, "userEquipmentID").slots)));
      case "AddEquipmentTimeConfig":
        return saveSlot(r, device(r, "userEquipmentID"));
      case "DelEquipmentTimeConfig": {
        User u = r.me();
        int id = r.id("configID", "时段不存在");
        for (Device d : s.devices) {
          for (Slot slot : d.slots) {
            if (d.owner == u && slot.id == id) {
              d.slots.remove(slot);
              return ok("删除成功");
            }
          }
        }
        throw fail("时段不存在");
      }
      case "GetTimeConfigModel": {
        r.me();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Mode m : s.modes) {
          out.add(obj("ID", str(m.id), "MODELNAME", m.name, "CREATETIME", m.created,
              "THUMBNAIL", m.thumb, "ChildList", slots(m.slots)));
        }
        return ok("获取成功", list(out));
      }
      case "AddTimeConfigModel": {
        Device d = device(r, "userequipmentid");
        Mode mode = null;
        for (Mode m : s.modes) if (str(m.id).equals(r.opt("modelID").trim())) mode = m;
        if (mode == null) throw fail("模式不存在");
        if (!d.model.type.equals("3")) throw fail("该设备不支持灯光模式");
        d.slots.clear();
        for (Slot from : mode.slots) {
          Slot to = new Slot();
          to.id = s.id(); to.start = from.start; to.end = from.end; to.name = mode.name; to.created = State.now();
          to.r = from.r; to.g = from.g; to.b = from.b; to.w = from.w;
          d.slots.add(to);
        }
        d.modeId = mode.id;
        return ok("模式设置成功", list(one(obj("USEREQUIPMENTID", str(d.id),
            "MODELID", str(mode.id), "MODELNAME", mode.name))));
      }
      case "GetLightViewSetting": {
        r.me();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Scene c : s.scenes) {
          out.add(obj("ROWNUM", str(out.size() + 1), "ID", str(c.id), "TITLE", c.title,
              "R", str(c.r), "G", str(c.g), "B", str(c.b),
              "W", str(c.w), "DESCRIPTION", c.description, "THUMBNAIL", c.thumb,
              "BIGPIC", c.bigPic, "GOURL", "", "CREATETIME", c.created));
        }
        return ok("获取成功", Actions.paged(out, r.num("pageindex", 1), 6));
      }
      default:
        return groups(type, r);
    }
  }

  private static Map<String, Object> groups(String type, Backend.Req r) {
    State s = r.s;
    switch (type) {
      case "GetEquimentGroupList": {
        User u = r.me();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Group g : s.groups) if (g.owner == u) out.add(json(s, g));
        return ok("获取成功", list(out));
      }
      case "AddEquipmentGroup": {
        Group g = new Group();
        g.owner = r.me();
        g.name = r.need("groupname", "组名不能为空");
        g.id = s.id();
        s.groups.add(g);
        return ok("添加成功", list(one(json(s, g))));
      }
      case "DelEquipmentGroup":
        s.groups.remove(group(r));
        return ok("删除成功");
      case "UpdateEquipmentGroup": {
        Group g = group(r);
        g.name = r.need("groupname", "组名不能为空");
        return ok("修改成功", list(one(json(s, g))));
      }
      case "GetGroupEquipmentList": {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int id : group(r).members) out.add(json(find(s, id)));
        return ok("获取成功", list(out));
      }
      case "GetPreAddEquipmentToGroup": {
        Group g = group(r);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Device d : s.devices) if (d.owner == g.owner && !g.members.contains(d.id)) out.add(json(d));
        return ok("获取成功", list(out));
      }
      case "AddEquipmentToGroup":
      case "RemoveEquipmentFromGroup": {
        Group g = group(r);
        List<Integer> ids = r.ids("equipmentid");
        if (ids.isEmpty()) throw fail("请选择设备");
        boolean add = type.equals("AddEquipmentToGroup");
        for (int id : ids) {
          Device d = find(s, id);
          if (d == null || d.owner != g.owner) throw fail("设备不存在");
          if (!add && !g.members.contains(id)) throw fail("设备不在该组中");
        }
        for (int id : ids) {
          g.members.remove(Integer.valueOf(id));
          if (add) g.members.add(id);
        }
        return ok(add ? "添加成功" : "移除成功", list(one(json(s, g))));
      }
      default:
        return null;
    }
  }

  // ---- devices -------------------------------------------------------------------------

  private static Map<String, Object> add(Backend.Req r, User u, Model m) {
    State s = r.s;
    Device d = new Device();
    d.id = s.id(); d.owner = u; d.model = m; d.name = m.name; d.created = State.now();
    d.mac = r.opt("mac"); d.wifi = r.opt("wifi");
    d.on.add(new long[] {System.currentTimeMillis(), -1});
    if (m.type.equals("1")) {
      d.currentTemp = "26"; d.indoorTemp = "24"; d.outdoorTemp = "22"; d.minTemp = "20"; d.maxTemp = "31";
      d.tempSet = "26";
    } else if (m.type.equals("2")) {
      d.outputPower = 60;
    } else {
      d.r = 50; d.g = 50; d.b = 50; d.w = 50;
    }
    s.devices.add(d);
    s.message(u, 1, d, "设备绑定成功", d.name + " 已绑定到您的账号，Wi-Fi：" + d.wifi + "。");
    if (m.type.equals("1")) {
      s.message(u, 2, d, d.name + " 网络连接中断", d.name + " 曾与服务器断开连接，请检查Wi-Fi信号。");
    }
    return ok("添加成功", list(one(json(d))));
  }

  private static Map<String, Object> updateConfig(Backend.Req r, Device d) {
    if (r.has("isOpenWarm")) {
      int open = flag(r, "isOpenWarm");
      long now = System.currentTimeMillis();
      if (open == 1 && d.isOpenWarm == 0) d.on.add(new long[] {now, -1});
      if (open == 0 && d.isOpenWarm == 1) d.on.get(d.on.size() - 1)[1] = now;
      d.isOpenWarm = open;
    }
    if (r.has("isOpenTimeSet")) d.isOpenTimeSet = flag(r, "isOpenTimeSet");
    d.outputPower = r.num("outputPower", d.outputPower);
    d.feedInterval = r.num("feedIntervalTime", d.feedInterval);
    if (r.has("outputMinTemp")) d.minTemp = str(r.num("outputMinTemp", 0));
    if (r.has("outputMaxTemp")) d.maxTemp = str(r.num("outputMaxTemp", 0));
    if (r.has("tempset")) d.tempSet = str(r.num("tempset", 0));
    d.r = colour(r, "r", d.r); d.g = colour(r, "g", d.g); d.b = colour(r, "b", d.b); d.w = colour(r, "w", d.w);
    d.isDefault = r.num("isdefault", d.isDefault);
    d.configType = r.num("config_type", d.configType);
    return ok("设置成功");
  }

  private static Map<String, Object> saveSlot(Backend.Req r, Device d) {
    Slot slot = null;
    String editId = r.opt("userequipmentconfigid").trim();
    if (!editId.isEmpty()) {
      for (Slot x : d.slots) if (str(x.id).equals(editId)) slot = x;
      if (slot == null) throw fail("时段不存在");
    }
    String start = clock(r.opt("startTime")), end = clock(r.opt("endTime"));
    String temp = null;
    if (r.has("tempnum")) {
      int t = r.num("tempnum", 0);
      int lo = d.model.type.equals("2") ? 40 : 20, hi = d.model.type.equals("2") ? 100 : 35;
      if (!d.model.type.equals("3") && (t < lo || t > hi)) throw fail("取值范围为" + lo + "-" + hi);
      temp = str(t);
    }
    if (slot == null) {
      slot = new Slot();
      slot.id = r.s.id(); slot.created = State.now();
      d.slots.add(slot);
    }
    slot.start = start; slot.end = end; slot.name = r.opt("configName");
    if (temp != null) slot.temp = temp;
    slot.r = colour(r, "r", slot.r); slot.g = colour(r, "g", slot.g);
    slot.b = colour(r, "b", slot.b); slot.w = colour(r, "w", slot.w);
    return ok("保存成功");
  }

  private static int flag(Backend.Req r, String key) {
    int v = r.num(key, 0);
    if (v != 0 && v != 1) throw fail("参数格式错误: " + key);
    return v;
  }

  private static int colour(Backend.Req r, String key, int current) {
    int v = r.num(key, current);
    if (v < 0 || v > 100) throw fail("颜色取值范围为0-100");
    return v;
  }

  /** "H:mm" or "HH:mm" within a day, returned as "HH:mm". */
  private static String clock(String text) {
    String[] p = text.trim().split(":");
    try {
      int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
      if (p.length == 2 && h >= 0 && h < 24 && m >= 0 && m < 60) return String.format("%02d:%02d", h, m);
    } catch (RuntimeException ignored) {
      // falls through to the refusal
    }
    throw fail("时间格式错误");
  }

  private static Device device(Backend.Req r, String key) {
    User u = r.me();
    Device d = find(r.s, r.id(key, "设备不存在"));
    if (d == null || d.owner != u) throw fail("设备不存在");
    return d;
  }

  private static Device find(State s, int id) {
    for (Device d : s.devices) if (d.id == id) return d;
    return null;
  }

  private static Group group(Backend.Req r) {
    User u = r.me();
    int id = r.id("groupid", "分组不存在");
    for (Group g : r.s.groups) if (g.id == id && g.owner == u) return g;
    throw fail("分组不存在");
  }

  private static Model model(State s, String id) {
    for (Model m : s.models) if (str(m.id).equals(id == null ? "" : id.trim())) return m;
    throw fail("设备型号不存在");
  }

  // ---- JSON shapes ---------------------------------------------------------------------

  private static Map<String, Object> json(Model m) {
    return obj("ID", str(m.id), "EQUITPMENTTYPEID", m.type, "NAME", m.name, "CODE", m.code,
        "IMAGEURL", m.image, "EQUIPMENTID", str(m.id), "USEREQUIPMENTID", "", "LASTTEMP", "",
        "ISCYLIGHT", m.cy, "ISFWLIGHT", m.fw);
  }

  private static Map<String, Object> json(Device d) {
    Map<String, Object> m = json(d.model);
    m.put("NAME", d.name);
    m.put("USEREQUIPMENTID", str(d.id));
    m.put("LASTTEMP", d.currentTemp);
    return m;
  }

  private static Map<String, Object> json(State s, Group g) {
    return obj("ID", str(g.id), "EQUITPMENTTYPEID", "0", "NAME", g.name,
        "CODE", g.members.size() + "台设备", "IMAGEURL", s.groupImage,
        "EQUIPMENTID", "", "USEREQUIPMENTID", str(g.id), "LASTTEMP", "", "ISCYLIGHT", "0",
        "ISFWLIGHT", "0");
  }

  private static List<Map<String, Object>> slots(List<Slot> slots) {
    List<Slot> sorted = new ArrayList<>(slots);
    sorted.sort(Comparator.comparing((Slot x) -> x.start));
    List<Map<String, Object>> out = new ArrayList<>();
    for (Slot x : sorted) {
      out.add(obj("ID", x.id == 0 ? "" : str(x.id), "STARTTIME", x.start, "ENDTIME", x.end,
          "TEMPNUM", x.temp, "CREATETIME", x.created, "CONFIGNAME", x.name,
          "R", x.r, "G", x.g, "B", x.b, "W", x.w));
    }
    return out;
  }

  private static Map<String, Object> config(State s, Device d) {
    int alarms = 0;
    for (Message m : s.messages) if (m.type == 2 && m.deviceId != null && m.deviceId == d.id) alarms++;
    return obj("ID", str(d.id), "USEREQUIPMENTID", str(d.id), "USERID", str(d.owner.id),
        "EQUIPMENTID", str(d.model.id), "CREATETIME", d.created,
        "ISOPENWARM", d.isOpenWarm, "ISOPENTIMESET", d.isOpenTimeSet, "CURRENTTEMP", d.currentTemp,
        "INDOORTEMP", d.indoorTemp, "OUTDOORTEMP", d.outdoorTemp, "OUTPUTMINTEMP", d.minTemp,
        "OUTPUTMAXTEMP", d.maxTemp, "OUTPUTPOWER", d.outputPower, "FEEDINTERVALTIME", d.feedInterval,
        "MSGCOUNT", alarms, "TEMPSET", d.tempSet, "ChildList", slots(d.slots),
        "R", d.r, "G", d.g, "B", d.b, "W", d.w, "ISDEFAULT", d.isDefault, "CONFIGTYPE", d.configType,
        "MODELID", d.modeId == null ? "" : str(d.modeId));
  }

  /** Model specs plus run statistics computed from the periods the device has been switched on. */
  private static Map<String, Object> detail(Device d) {
    long now = System.currentTimeMillis();
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    long today = c.getTimeInMillis(), yesterday = today - 86400000L;
    long run = 0, yRun = 0;
    for (long[] p : d.on) {
      long end = p[1] < 0 ? now : p[1];
      run += end - p[0];
      yRun += Math.max(0, Math.min(end, today) - Math.max(p[0], yesterday));
    }
    double watts = Double.parseDouble(d.model.power.replaceAll("[^0-9.]", ""));
    double lifetime = Math.max(1, now - d.on.get(0)[0]);
    return obj("USERID", str(d.owner.id), "EQUIPMENTID", str(d.model.id), "NAME", d.name,
        "CODE", d.model.code, "ISSMARTCOVER", d.model.smartCover, "POWER", d.model.power, "SIZE", d.model.size,
        "PORTSIZE", d.model.portSize, "RUNSTARTTIME", d.created, "RUNSUMTIME", hours(run),
        "SUMCONSUME", String.format("%.2f度", watts * run / 3600000.0 / 1000),
        "AVGPOWER", String.format("%.1fW", watts * run / lifetime),
        "YESTERDAYWORKTIME", hours(yRun), "WIFINAME", d.wifi);
  }

  private static String hours(long ms) {
    long minutes = ms / 60000;
    return minutes / 60 + "小时" + minutes % 60 + "分钟";
  }
}
