/*
 * Supplies the fixed strings for the privacy dialogs from a class that is never instantiated.
 * summary() returns the short text for the first-launch gate. full() joins fixed paragraphs with
 * the DEVELOPER, CONTACT and UPDATED constants. Because those constants are string literals, both
 * methods return compile-time constant strings.
 */
package com.lorrabex.player;

/**
 * LorraBex 隐私政策与权限说明文本（应用内展示用）。
 *
 * 上架前请在下方两处填写真实的「开发者」与「联系邮箱」。
 */
public final class PrivacyText {

    /**
     * The private constructor keeps this a holder of constants and static methods, since no
     * instance is ever needed.
     */
    private PrivacyText() {}

    /** 开发者名称（上架前填写）。 */
    public static final String DEVELOPER = "（开发者名称，上架前填写）";

    /** 联系邮箱（上架前填写）。 */
    public static final String CONTACT = "（联系邮箱，上架前填写）";

    /** 政策文本最后更新日期。 */
    public static final String UPDATED = "2026-11-15";

    /** 首启门控对话框使用的摘要（含全部要点）。 */
    public static String summary() {
        // Single newlines separate bullet lines and blank lines separate sections, and the
        // scrolling TextView shows them as written. Keep these points in step with full(), because
        // accepting this summary counts as accepting the full text.
        return "LorraBex 是一款完全在本机运行的 VR / 360° 视频与图片播放器。\n\n"
                + "• 本应用没有任何联网权限，不会向任何服务器发送你的数据，也不含广告、统计、推送等第三方 SDK。\n"
                + "• 不会收集设备标识、位置、通讯录、通话记录、短信、剪贴板等任何个人信息。\n"
                + "• 只有在你主动点击「扫描」或「本地」时，才会读取你选择的视频与图片；媒体库清单只保存在本机应用私有目录。\n"
                + "• 「屏幕亮度」权限是可选的，拒绝后仍可在播放器内调整当前画面的亮度。\n"
                + "• 卸载应用或在系统设置中清除数据，即可删除全部本地记录。\n\n"
                + "点击「同意并继续」即表示你已阅读并同意《隐私政策》全文。";
    }

    /** 完整隐私政策（可滚动查看）。 */
    public static String full() {
        // UPDATED fills both the updated and effective date lines, and DEVELOPER appears in both
        // the header and the contact section, so changing one constant changes both places.
        // Section seven says it matches the manifest exactly, so edit it whenever a permission
        // changes.
        return "LorraBex 隐私政策\n"
                + "更新日期：" + UPDATED + "\n"
                + "生效日期：" + UPDATED + "\n"
                + "开发者：" + DEVELOPER + "\n\n"

                + "一、我们是谁\n"
                + "LorraBex（以下简称「本应用」，包名 com.lorrabex.player）是一款在本机运行的 VR / 360° 视频与图片播放器，"
                + "支持通过 USB-C 读取 XREAL 等眼镜的姿态传感器。"
                + "本应用不设账号体系，不提供在线内容，不收集、不上传任何个人信息。\n\n"

                + "二、我们不收集哪些信息\n"
                + "本应用在 AndroidManifest 中未申请 INTERNET 权限，从系统层面即不具备联网能力，因此不会向你或任何第三方服务器发送数据。"
                + "具体而言，本应用不收集：设备标识符（IMEI、MAC、Android ID、序列号）、位置信息、通讯录、通话记录、短信、剪贴板、"
                + "已安装应用列表、照片内容、使用行为与统计数据。本应用不含任何第三方 SDK（无广告、无统计、无推送、无登录）。\n\n"

                + "三、本应用会读取哪些本机数据、用于什么\n"
                + "1. 视频与图片（READ_MEDIA_VIDEO / READ_MEDIA_IMAGES；Android 9 及以下为 READ_EXTERNAL_STORAGE）\n"
                + "   用途：仅在你主动点击「扫描」或「本地」时，列出并读取你选择的视频与图片用于播放。\n"
                + "   范围：只读取你选中或加入媒体库的文件的路径与基本信息（文件名、时长、大小、修改时间）。\n"
                + "   保存：媒体库清单保存在本机应用私有目录（files/picked_media.txt），不会离开你的设备。\n"
                + "2. 屏幕亮度（WRITE_SETTINGS，可选）\n"
                + "   用途：仅在你拖动「屏幕亮度」滑条并在系统弹窗中授权后，调整系统屏幕亮度；拒绝授权时，仍可在播放器窗口内调整亮度。\n"
                + "3. 屏幕常亮（WAKE_LOCK）\n"
                + "   用途：播放视频时防止屏幕自动熄灭。\n"
                + "4. USB 设备（眼镜姿态传感器）\n"
                + "   用途：连接 USB-C 眼镜时读取其姿态数据用于头部追踪；数据仅在本机内存中用于实时渲染，不保存、不上传。\n\n"

                + "四、数据共享、转让与公开披露\n"
                + "本应用不收集个人信息，因此不存在共享、转让或公开披露个人信息的情形。本应用不含广告联盟、统计分析、推送、崩溃上报等任何第三方组件。\n\n"

                + "五、数据存储与删除\n"
                + "• 本应用不设服务器，全部设置项、媒体库清单与观看进度均仅保存在本机应用私有目录。\n"
                + "• 卸载本应用，或在系统设置中「清除数据」，即可删除上述全部本地数据；卸载后无法恢复。\n"
                + "• 在媒体库中「仅从列表移除」不会删除你的原始文件；「删除文件」需二次确认并通过系统授权。\n\n"

                + "六、未成年人保护\n"
                + "本应用为本地播放工具，不含社交、支付、广告与在线内容，不面向未成年人单独提供服务。若你是未满 14 周岁的未成年人，请在监护人指导下使用本应用。\n\n"

                + "七、权限清单（与 AndroidManifest.xml 完全一致）\n"
                + "• READ_MEDIA_VIDEO / READ_MEDIA_IMAGES / READ_EXTERNAL_STORAGE：读取你要播放的视频与图片。可拒绝，拒绝后可改用「本地」逐个选择文件。\n"
                + "• WRITE_EXTERNAL_STORAGE（仅 Android 9 及以下）：在旧系统上删除你确认删除的文件。可拒绝。\n"
                + "• WRITE_SETTINGS：调整系统屏幕亮度。可拒绝，拒绝后仅影响系统亮度同步。\n"
                + "• WAKE_LOCK：播放时保持屏幕常亮。\n"
                + "• USB 设备访问（系统运行时弹窗）：读取眼镜姿态传感器。可拒绝，拒绝后可用手机传感器或触摸拖动。\n\n"

                + "八、政策更新\n"
                + "如本政策发生变更，我们会在应用内提示，并在新版本中更新本页内容；涉及你权利的重大变更会以弹窗方式再次征得你的同意。\n\n"

                + "九、联系我们\n"
                + "开发者：" + DEVELOPER + "\n"
                + "联系邮箱：" + CONTACT + "\n"
                + "我们会在收到你的问题后 15 个工作日内答复。\n";
    }
}
