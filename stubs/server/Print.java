/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * 打印：Execute &lt;单据&gt; 的打印 Param。按 app 选的格式（ReportConfig）把存着的单据排成 PDF（PDFBox），
 * [8,fmt] 答回 Base64 的 PDF（PhonePrintFile）；[8,"YifaPda",fmt] 答回每页一张 256 点宽的 PNG（PhonePrintFileNameList）；
 * [9,"打印机",fmt] 由服务器按名字打印（名字须在 PrinterNameList 里，逗号分开可多台）；[8,"PrintTask",fmt] 记一条打印任务。
 * 其它出入库单为 [303|304,"PhonePrint",fmt]、[303|304,"PhonePrintServer","打印机",fmt]、[303|304,"PhonePrint","YifaPda",fmt]。
 * 收款单（MoneyBill）的打印数据放在 Tag。每打印一次单据的 PrintedCount 加一。
 */
final class Print {

    /** 服务器上的打印机（PrinterNameList）。 */
    static final String[] PRINTERS = {"前台打印机", "仓库打印机"};

    /** 手机打印的位图宽度（点），app 放大 1.5 倍成 384 点的 PDA 纸宽。 */
    private static final int BITMAP_WIDTH = 256;

    private final Ops ops;
    private final Store store;
    private byte[] fontData;

    Print(Ops ops, Store store) {
        this.ops = ops;
        this.store = store;
    }

    /** Param 是打印的（[8|9,…] 或 [303|304,"PhonePrint…",…]）。 */
    static boolean isPrint(JSONArray p) {
        if (p.size() < 2) {
            return false;
        }
        Object a = p.get(0);
        Object b = p.get(1);
        return (a instanceof Number && (((Number) a).intValue() == 8 || ((Number) a).intValue() == 9))
                || (b instanceof String && ((String) b).startsWith("PhonePrint"));
    }

    JSONObject printers(Ops.Req r) {
        List<JSONObject> l = new ArrayList<>();
        for (String n : PRINTERS) {
            JSONObject o = new JSONObject(true);
            o.put("Name", n);
            l.add(o);
        }
        return Ops.ok(l);
    }

    JSONObject execute(Ops.Req r) throws Exception {
        Schema.Kind k = Schema.KINDS.get(r.type);
        if (k == null) {
            throw new Ops.Fail("不支持的数据类型：" + r.type);
        }
        JSONArray p = r.param;
        int mode; // 1 手机 PDF，2 服务器打印，3 手机位图，4 打印任务
        String printer = null;
        Object fmt = p.get(p.size() - 1);
        if (p.get(1) instanceof String && ((String) p.get(1)).startsWith("PhonePrint")) {
            boolean server = "PhonePrintServer".equals(p.get(1));
            mode = server ? 2 : p.size() > 3 && "YifaPda".equals(p.get(2)) ? 3 : 1;
            printer = server && p.size() > 3 ? p.getString(2) : null;
        } else if (((Number) p.get(0)).intValue() == 9) {
            mode = 2;
            printer = p.size() > 2 ? p.getString(1) : null;
        } else {
            mode = p.size() == 2 ? 1 : "YifaPda".equals(p.get(1)) ? 3 : "PrintTask".equals(p.get(1)) ? 4 : 0;
        }
        if (mode == 0 || !(fmt instanceof Number)) {
            throw new Ops.Fail("不支持的打印参数：" + p.toJSONString());
        }
        JSONObject given = Ops.decodeJson(r.body) instanceof JSONObject ? (JSONObject) Ops.decodeJson(r.body) : null;
        JSONObject bill = given == null ? null : ops.load(k, given.getLongValue("Id"));
        if (bill == null || (bill.getIntValue("Status") & 32) != 0) {
            throw new Ops.Fail("单据不存在，请先保存");
        }
        JSONObject format = store.get("TS_ReportConfig", ((Number) fmt).longValue());
        if (format == null || !group(k, bill).equals(format.getString("Group"))) {
            throw new Ops.Fail("打印格式不存在或不适用于此单据");
        }
        byte[] pdf = pdf(bill, format);
        JSONObject v = new JSONObject(true);
        String info;
        if (mode == 1) {
            v.put("PhonePrintFile", Base64.getEncoder().encodeToString(pdf));
            info = null;
        } else if (mode == 3) {
            v.put("PhonePrintFileNameList", bitmaps(pdf));
            info = null;
        } else if (mode == 2) {
            if (printer == null || printer.trim().isEmpty() || "null".equals(printer)) {
                throw new Ops.Fail("没有选择打印机");
            }
            for (String name : printer.split(",")) {
                if (!java.util.Arrays.asList(PRINTERS).contains(name)) {
                    throw new Ops.Fail("找不到打印机：" + name);
                }
            }
            for (String name : printer.split(",")) {
                job("TS_PrintJob", name, k, bill, format, pdf);
            }
            info = "已发送到打印机：" + printer;
        } else {
            job("TS_PrintTask", null, k, bill, format, pdf);
            info = "打印任务已发送";
        }
        bill.put("PrintedCount", bill.getIntValue("PrintedCount") + 1);
        ops.putParent(k, bill);
        JSONObject e = Ops.ok(v);
        if ("MoneyBill".equals(k.name)) {
            e.put("Value", bill);
            e.put("Tag", v);
        }
        e.put("Information", info);
        return e;
    }

    /** 服务器打印一份（打印机为 null 时是待处理的打印任务）：PDF 存为文件，记一条记录。 */
    private void job(String table, String printer, Schema.Kind k, JSONObject bill, JSONObject format, byte[] pdf) throws Exception {
        JSONObject j = new JSONObject(true);
        long id = store.nextId(table);
        j.put("Id", id);
        j.put("Printer", printer);
        j.put("DataTypeName", k.name);
        j.put("BillId", bill.getLongValue("Id"));
        j.put("Code", bill.getString("Code"));
        j.put("ReportConfigId", format.getLongValue("Id"));
        j.put("Path", table + "/" + id + ".pdf");
        j.put("CreatedTime", Ops.now());
        store.putFile(j.getString("Path"), pdf);
        store.put(table, j, null);
    }

    private static String group(Schema.Kind k, JSONObject bill) {
        switch (k.name) {
            case "SalesOutBill":
                return "Sales.SalesOutBill";
            case "PurchaseEnterBill":
                return "Purchase.PurchaseEnterBill";
            case "MoneyBill":
                return "Finance.ReceiveBill";
            default:
                return bill.getIntValue("BillTypeId") == 304 ? "Inventory.StockOutBill" : "Inventory.StockInBill";
        }
    }

    // ------------------------------------------------------------------ 排版

    /** 标准格式为 A4 页；小票格式为 58 毫米宽的长条。 */
    byte[] pdf(JSONObject bill, JSONObject format) throws Exception {
        boolean receipt = String.valueOf(format.getString("Text")).contains("小票");
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{title(format.getString("Text"))});
        lines.add(new String[]{"单号：" + s(bill.getString("Code"))});
        lines.add(new String[]{"日期：" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(bill.getLongValue("BillDate") * 1000L))});
        String trader = first(bill.getString("TraderName"), bill.getString("ExTraderName"));
        if (trader != null) {
            lines.add(new String[]{"客户：" + trader});
        }
        String wh = first(bill.getString("WarehouseName"), bill.getString("ExWarehouseName"));
        if (wh != null) {
            lines.add(new String[]{"仓库：" + wh});
        }
        lines.add(new String[]{"货品", "数量", "单价", "金额"});
        for (Object o : items(bill)) {
            JSONObject it = (JSONObject) o;
            String name = first(it.getString("ProductName"), it.getString("ReferenceBillCode"), it.getString("ProductCode"), "");
            lines.add(new String[]{name, num(it.get("Quantity")), num(first(it.get("ActualPrice"), it.get("UnitPrice"))),
                    num(first(it.get("TotalPrice"), it.get("Amount")))});
        }
        lines.add(new String[]{"合计：" + num(first(bill.get("Amount"), bill.get("TotalAmount"), bill.get("TotalPrice")))});
        lines.add(new String[]{"经手人：" + s(bill.getString("EmployeeName"))});

        float width = receipt ? 164f : PDRectangle.A4.getWidth();
        float size = receipt ? 8f : 11f;
        float lead = size * 1.6f;
        float margin = receipt ? 6f : 40f;
        float height = receipt ? margin * 2 + lead * (lines.size() + 1) : PDRectangle.A4.getHeight();
        try (PDDocument doc = new PDDocument()) {
            PDFont f = font(doc);
            PDPage page = new PDPage(new PDRectangle(width, height));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                float y = height - margin - size;
                float[] cols = {0f, 0.55f, 0.7f, 0.85f};
                for (int i = 0; i < lines.size(); i++) {
                    String[] line = lines.get(i);
                    float sz = i == 0 ? size * 1.5f : size;
                    for (int c = 0; c < line.length; c++) {
                        cs.beginText();
                        cs.setFont(f, sz);
                        float x = i == 0 ? (width - f.getStringWidth(shown(f, line[0])) / 1000f * sz) / 2
                                : margin + (width - 2 * margin) * cols[c];
                        cs.newLineAtOffset(x, y);
                        cs.showText(shown(f, line[c]));
                        cs.endText();
                    }
                    y -= i == 0 ? lead * 1.5f : lead;
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** 每页渲染成 256 点宽的黑白 PNG，Base64。 */
    static List<String> bitmaps(byte[] pdf) throws Exception {
        List<String> l = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                float scale = (BITMAP_WIDTH + 0.5f) / doc.getPage(i).getMediaBox().getWidth();
                BufferedImage img = renderer.renderImage(i, scale, ImageType.BINARY);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                l.add(Base64.getEncoder().encodeToString(out.toByteArray()));
            }
        }
        return l;
    }

    /** 单据的明细列表（XxxItemList）。 */
    private static JSONArray items(JSONObject bill) {
        for (String key : bill.keySet()) {
            if (key.endsWith("ItemList") && bill.get(key) instanceof List) {
                return bill.getJSONArray(key);
            }
        }
        return new JSONArray();
    }

    private static String title(String formatText) {
        String t = s(formatText);
        int i = t.indexOf("单");
        return i > 0 ? t.substring(0, i + 1) : t;
    }

    /** 字体：本机有含中文字形的 TrueType 字体时用它，否则用 PDFBox 自带的 Liberation Sans；字体里没有的字印成“?”。 */
    private PDFont font(PDDocument doc) throws Exception {
        if (fontData == null) {
            Path cjk = null;
            Path dir = Paths.get("/usr/share/fonts");
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path f : (Iterable<Path>) files.filter(x -> x.toString().toLowerCase().endsWith(".ttf"))::iterator) {
                        try (PDDocument probe = new PDDocument()) {
                            PDType0Font.load(probe, f.toFile()).encode("销售单");
                            cjk = f;
                            break;
                        } catch (Exception ignored) {
                            // 没有中文字形
                        }
                    }
                }
            }
            if (cjk != null) {
                fontData = Files.readAllBytes(cjk);
            } else {
                try (InputStream in = PDDocument.class.getResourceAsStream(
                        "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    fontData = out.toByteArray();
                }
            }
        }
        return PDType0Font.load(doc, new java.io.ByteArrayInputStream(fontData));
    }

    private static String shown(PDFont f, String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            try {
                f.encode(ch);
                sb.append(ch);
            } catch (Exception e) {
                sb.append('?');
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    private static String num(Object o) {
        if (o == null) {
            return "";
        }
        return o instanceof Number ? new BigDecimal(o.toString()).stripTrailingZeros().toPlainString() : o.toString();
    }

    private static String s(String v) {
        return v == null ? "" : v;
    }

    @SafeVarargs
    private static <T> T first(T... values) {
        for (T v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
