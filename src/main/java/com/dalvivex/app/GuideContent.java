/*
 * Supplies the fixed text for the app's guide, protections page, cautions and disclaimer, and
 * holds no state. Each method builds its result fresh on every call by passing Chinese source
 * strings through I18n.t and joining the returned pieces. The list methods return new arrays of
 * title and description Item pairs in display order. The methods share nothing and can be called
 * in any order. Only appName needs a Context, which it uses to read the app name from resources.
 */
package com.dalvivex.app;

import android.content.Context;

/**
 * 说明书正文——纯数据，不含任何"动作"：
 * 不读写文件、不联网、不接触用户数据。
 */
public final class GuideContent {

    /**
     * The private constructor blocks instantiation, since every other member is static.
     */
    private GuideContent() {
    }

    /** 一条说明。 */
    public static final class Item {
        /**
         * Both fields are final and set once in the constructor, so an Item cannot change after it
         * is built. The constructor does no null check.
         */
        public final String title;
        public final String desc;

        /**
         * The constructor is package-private, so only code in this package can create Items, and
         * the fields are public for reading.
         */
        Item(String title, String desc) {
            this.title = title;
            this.desc = desc;
        }
    }

    /* 运行时从资源里取应用名。 */
    static String appName(Context context) {
        // The context must be non-null. Context.getString throws Resources.NotFoundException if
        // the resource id cannot be resolved.
        return context.getString(R.string.app_name);
    }

    public static String intro() {
        // Each sentence goes through I18n.t separately before concatenation. The line break sits
        // at the end of the first piece, so it comes from whatever I18n.t returns for that piece.
        return I18n.t("下面依次是【使用说明】和【注意事项】，5 分钟看完。\n")
                + I18n.t("防护功能另有单独一页，点下方「功能说明」查看。");
    }

    /** 防护功能独立成页的引言。 */
    public static String functionsIntro() {
        // This follows the same two-piece pattern as intro, with the newline carried inside the
        // first translated piece.
        return I18n.t("这一页是【防护功能】：软件自动做了哪些保护，不需要你操作。\n")
                + I18n.t("说明书里讲的是怎么用，这里讲的是它替你挡住了什么。");
    }

    public static String footer() {
        // This is a single piece, so the result is exactly what I18n.t returns for it.
        return I18n.t("记住一条就够：安全短语不告诉任何人、不输入任何网站。");
    }

    public static String protectionsTitle() {
        // This returns only the leading fragment of a heading, which ends after an opening
        // full-width parenthesis with no closing one. Any text after it must be supplied
        // separately.
        return I18n.t("一、防护功能（共 ");
    }

    /**
     * Each call allocates a new array and new Items, so a caller can change the array without
     * affecting later calls. The circled numbers ① to ⑩ are part of the title text itself.
     * Inserting or reordering entries therefore means renumbering those titles by hand.
     * Descriptions join several translated pieces, with line breaks carried at the ends of the
     * pieces.
     */
    public static Item[] usage() {
        return new Item[]{
                new Item(I18n.t("① 退出"), I18n.t("先把相册里本应用生成的二维码清掉再退出，会先问你一次、告诉你有几张。\n") + I18n.t("图还要用就别点退出，直接切后台。")),
                new Item(I18n.t("② 不自动删图"), I18n.t("只有点击「清理相册」和「退出」按钮，\n") + I18n.t("才会删除你相册里保存的本机生成的所有二维码。")),
                new Item(I18n.t("③ 容错等级"), I18n.t("L / M / Q / H = 二维码的自我修复力，越高越耐污损、图案也越密。\n") + I18n.t("拿不准选 M；要打印、会磨损选 Q 或 H。生成后先自己扫一遍再保存。")),
                new Item(I18n.t("④ 界面底色"), I18n.t("底部标签栏的调色板图标：点一下换预设色；「自定义」可拖色域任选。\n") + I18n.t("文字和描边会按底色深浅自动配色，保证看得清；选中的颜色会记住。")),
                new Item(I18n.t("⑤ 扫码页按钮"), I18n.t("补光：暗处开手电筒；相册选图：一纸多码会自动分区识别；\n") + I18n.t("检测/刷新：在上方网络状态条里，重检网络并重启相机；\n") + I18n.t("中/EN：顶栏蓝色键；本说明书最上面也有一行，点一下切换中文 / 英文。")),
                new Item(I18n.t("⑥ 扫码结果"), I18n.t("安全短语按原样显示，不加序号、不重排，和你纸上写的顺序一致。\n") + I18n.t("扫到加密码会请你输密码解锁。结果框字号 4 档可调。")),
                new Item(I18n.t("⑦ 生成页外观"), I18n.t("尺寸 4 档、码点和眼睛形状、外轮廓 8 种 —— 外轮廓只装饰外围，\n") + I18n.t("码区始终标准方形，不影响识别。改完实时重绘，保存前先自己扫一遍。")),
                new Item(I18n.t("⑧ 备注（编辑按钮）"), I18n.t("给二维码加一行说明：安全键盘输入，可选颜色和字号、可拖动位置，\n") + I18n.t("点「保存到相册」一起印进图里。点「清空」会连备注一起撤掉。")),
                new Item(I18n.t("⑨ 安全短语大字分行"), I18n.t("输入和识别的安全短语都按词组自动分行、大字显示，12 组 24 组一屏看完。\n") + I18n.t("只是显示效果，不改内容和顺序。")),
                new Item(I18n.t("⑩ 照片隐藏（趣照）"), I18n.t("把话藏进照片里，肉眼看不见。只藏了一重，别放助记词、私钥、密码。\n") + I18n.t("微信发一定要选「原图」。\n") + I18n.t("微信收到图片后要下载原图。\n") + I18n.t("藏好的照片在相册「密盾备份」里。")),
        };
    }

    /**
     * The array has 18 entries, and ① to ⑱ are hard-coded in the titles. Any text built from this
     * array's length will disagree with the titles if an entry is added without renumbering. A new
     * array is created on every call.
     */
    public static Item[] protections() {
        return new Item[]{
                new Item(I18n.t("① 全程零联网"), I18n.t("没有申请联网权限，是真正的离线工具。\n") + I18n.t("就算程序被改过，内容也传不出去。\n") + I18n.t("仅申请「查看网络状态」，只为提醒你关网，不能收发任何数据。")),
                new Item(I18n.t("② 自绘安全键盘"), I18n.t("安全锁开着，输密码用本应用自绘键盘，系统输入法不参与。\n") + I18n.t("锁关时输入框用手机自己的键盘，能打汉字。")),
                new Item(I18n.t("③ 禁止截屏 / 录屏"), I18n.t("已开系统级防截屏：截图录屏都是黑的，最近任务里也看不到。\n") + I18n.t("副作用：你自己也截不了图。")),
                new Item(I18n.t("④ 复制与粘贴"), I18n.t("安全锁关着：生成框可粘贴复制，识别结果长按即可复制\n") + I18n.t("（助记词除外，私钥会先确认一次）。安全锁开着：一律禁复制粘贴。")),
                new Item(I18n.t("⑤ 不保存任何数据"), I18n.t("不写数据库、不写文件、不存账号。\n") + I18n.t("重装不用恢复数据 —— 它本来就没存过。")),
                new Item(I18n.t("⑥ 联网即清"), I18n.t("检测到联网，立刻清空输入框、结果框和刚生成的二维码，\n") + I18n.t("并锁住敏感操作，直到你重新断网。\n") + I18n.t("顶部状态条：绿色 = 安全，红色 = 哪一项没关。")),
                new Item(I18n.t("⑦ 15 秒自动遮屏"), I18n.t("只在安全锁开着时生效：静止 15 秒（打字不算）自动盖屏，\n") + I18n.t("验证身份后继续，已输入的内容保留。锁关永不遮屏。")),
                new Item(I18n.t("⑧ 切后台回来必须验证"), I18n.t("不管离开多久，切回来都要重新验证身份。")),
                new Item(I18n.t("⑨ 身份验证用手机系统的能力"), I18n.t("指纹 / 人脸 / 锁屏密码都走系统组件，原始数据留在手机安全芯片里，\n") + I18n.t("本应用只收到「通过 / 不通过」。想更安全就在系统里都设好。")),
                new Item(I18n.t("⑩ 退出即清理相册"), I18n.t("点退出先清掉相册里本应用生成的二维码再退出，会先问一次。\n") + I18n.t("切后台不删 —— 方便你切到微信或打印店去用那张图。")),
                new Item(I18n.t("⑪ 删图只听你的命令"), I18n.t("划掉应用、切后台、关机重启都不会动相册里的图；\n") + I18n.t("只有你自己点那两个按钮才删。")),
                new Item(I18n.t("⑫ 防篡改校验"), I18n.t("启动时校验安装包签名：被拆开重打包就拒绝启动。\n") + I18n.t("专防「假冒安全短语工具」这类诈骗。")),
                new Item(I18n.t("⑬ 最高权限检测"), I18n.t("检测到手机已被 Root 会弹风险提醒，由你确认后再继续。")),
                new Item(I18n.t("⑭ 防屏幕监控"), I18n.t("检测无障碍服务、设备管理器这类读屏权限，发现就列出应用名，\n") + I18n.t("可一键跳设置当场关掉。")),
                new Item(I18n.t("⑮ 出厂默认状态"), I18n.t("出厂安全锁默认关，是一款好用的二维码工具；\n") + I18n.t("要保存助记词、密钥等重要文件时打开安全锁。")),
                new Item(I18n.t("⑯ 推荐的密码怎么用"), I18n.t("卡片上「推荐的密码」一次给 3 组，每组 5 个英文词。\n") + I18n.t("选一组 → 【先抄在纸上】→ 点确定 → 第 2 排照着纸打一遍。\n") + I18n.t("没抄就记不住，两排对不上就存不了。")),
                new Item(I18n.t("⑰ 助记词自动拦截"), I18n.t("软件自带校验字典：输入助记词 5 个以上，自动拦截并转入加密模式；\n") + I18n.t("常用的英文单词、数字、链接不会拦截。")),
                new Item(I18n.t("⑱ 照片隐藏（趣照）"), I18n.t("把生成的二维码藏进一张你喜欢的照片，表面是照片，里面另有乾坤。\n") + I18n.t("分享必须原图发送、原图接收。\n") + I18n.t("加了密的二维码，最好放在自己的保密柜文件夹里。")),
        };
    }

    /**
     * These titles use ★ instead of numbers, so the order can change without editing any title.
     * The first description contains a double newline, which leaves a blank line between its two
     * paragraphs.
     */
    public static Item[] cautions() {
        return new Item[]{
                new Item(I18n.t("★ 试用与激活"), I18n.t("「安全保存二维码」默认免费试用 5 次，之后要激活码，向创作者索取。\n") + I18n.t("激活码不绑设备：换手机、重装用同一个码再激活，限时码剩余时长不变。\n") + I18n.t("连续输错 5 次锁 60 秒。激活码和二维码密码是两回事，别弄混。\n\n") + I18n.t("一人一码，对应一人账号（自己名下的多平台账号），不要与别人交叉使用，\n") + I18n.t("特别是 Pi 钱包，容易检测到钱包异常。")),
                new Item(I18n.t("★ 加密二维码适合长久保存★"), I18n.t("1.加密的好处是可以放心拿去做挂牌、做饰品挂件，主打一个方便、好用、放心、安全。\n") + I18n.t("2.正版生成的二维码终身维护，可以永久扫码。\n") + I18n.t("3.长久保存时把码做适当大一点，黑色或深色配纯白底色，辨识度最高，可打印在相纸或者是比较光洁的卡纸上，塑封以后保存。\n") + I18n.t("4.可以雕刻在钢板、金属牌上，永久保存，加密的二维码可抗暴力破解，密码在你手上，别人扫出来就是乱码，保管好自己的密码，密码丢失无法找回，明文保存要放安全的地方，二维码可以放在明处，随时可以扫码，可以用。")),
                new Item(I18n.t("★ 安全短语请抄在纸上"), I18n.t("别只存在手机里：手机丢了、坏了、被清理，都可能找不回来。纸在，一切都好办。")),
                new Item(I18n.t("★ 永远不要告诉任何人"), I18n.t("安全短语就是你的财产本身。\n") + I18n.t("任何自称「客服」「官方」「技术支持」来要的，100% 是骗子，没有例外。")),
                new Item(I18n.t("★ 永远不要输入任何网站"), I18n.t("钓鱼网站做得和真的一模一样，一填立刻被转走。\n") + I18n.t("本应用不联网、不开网页，就是为避开这个风险。")),
                new Item(I18n.t("★ 手机要干净"), I18n.t("最好专机专用，少装应用、不登云账号。\n") + I18n.t("别用来路不明的二手手机 —— 系统里预置的后门，任何应用都检测不到。")),
                new Item(I18n.t("★ 只从可信来源安装，自己留一份安装包"), I18n.t("别人转发的包先核对版本号；下载链接不保证永久有效，\n") + I18n.t("自己存一份安装包最稳妥。")),
                new Item(I18n.t("★ 启动弹安全警告要当真"), I18n.t("出现「安装包被篡改 / 最高权限 / 屏幕监控」的提醒，别习惯性点「继续」。\n") + I18n.t("拿不准就先退出、换台手机。")),
                new Item(I18n.t("★ 软件防不了「人被骗」"), I18n.t("再多的技术防护，也挡不住你自己把安全短语填进钓鱼站、告诉电话那头的人。\n") + I18n.t("99% 的安全短语丢失是被骗走的，不是被黑走的。")),
        };
    }

    /**
     * This joins two translated pieces, and the first one ends in a newline.
     */
    public static String installNotice() {
        return I18n.t("本软件全程不联网。安装时若弹出「备案 / 风险」提示：\n")
                + I18n.t("本软件未上架商店、不申请备案号，属系统常规提示，请放心安装。");
    }

    /**
     * The disclaimer has eight entries, numbered ① to ⑧ in their titles. The third entry builds a
     * bulleted list from seven separately translated pieces: one heading line and six lines that
     * each start with a middle dot.
     */
    public static Item[] disclaimer() {
        return new Item[]{
                new Item(I18n.t("① 本应用是什么"), I18n.t("一款完全离线的二维码生成与扫描工具：不联网、不收集、不上传，\n") + I18n.t("除「说明书已读」这一个记录外，不在你设备上留下任何数据。\n") + I18n.t("它只是工具，不是保管箱、不是银行，不承担任何保管责任。")),
                new Item(I18n.t("② 保管责任在你"), I18n.t("安全短语、密码等敏感信息的保管，第一且唯一责任人是你本人。\n") + I18n.t("本应用不存储、不备份、不上传；一旦遗忘或遗失，\n") + I18n.t("任何人都无法恢复 —— 包括开发者本人。")),
                new Item(I18n.t("③ 免责范围"), I18n.t("下列情形造成的损失，开发者不承担责任：\n") + I18n.t("· 你自行泄露（截图外传、转发、告知他人）；\n") + I18n.t("· 设备丢失、被盗、送修、借予他人；\n") + I18n.t("· 你主动关闭安全功能（如关掉安全锁生成明文码）；\n") + I18n.t("· 在联网环境下使用，或收到提示后仍继续操作；\n") + I18n.t("· 手机系统差异、第三方应用读取剪贴板等外部因素；\n") + I18n.t("· 不可抗力。")),
                new Item(I18n.t("④ 合法使用"), I18n.t("不得用本工具制作、生成、传播违法违规内容。\n") + I18n.t("二维码里编码什么，责任由生成者本人承担。")),
                new Item(I18n.t("⑤ 软件按「现状」提供"), I18n.t("开发者会尽力维护修复，但不担保绝对无缺陷、在所有设备上表现一致、\n") + I18n.t("或满足你的特定用途。使用即表示接受正常的技术风险。")),
                new Item(I18n.t("⑥ 授权与试用"), I18n.t("「安全保存二维码」默认免费试用 5 次，之后需激活码，分时长档位，\n") + I18n.t("到期自动回落试用状态。激活码属虚拟商品：发出即生效、遗失不补、\n") + I18n.t("到期需新码续期，不绑设备；手机损坏或重装系统后仍可继续使用，请保管好你的激活码。")),
                new Item(I18n.t("⑦ 声明的更新"), I18n.t("本声明随应用版本更新，以你设备上当前版本所载内容为准。")),
                new Item(I18n.t("⑧ 最终约定"), I18n.t("点「我已阅读并同意」即表示你已完整阅读、理解并接受以上全部条款，\n") + I18n.t("愿意自行承担使用本工具的一切后果。不同意请停止使用并卸载。")),
        };
    }

    /**
     * This is built like intro, from two translated pieces with the newline at the end of the
     * first.
     */
    public static String disclaimerIntro() {
        return I18n.t("下面是【免责使用说明书】：出了问题谁负责、能做什么、不能做什么。\n")
                + I18n.t("先看明白，再开始用。");
    }

    public static String disclaimerFooter() {
        // This is built like disclaimerIntro. The pieces are translated one by one and then
        // joined, so the two sentences can be translated on their own.
        return I18n.t("三句话：安全短语丢了谁也帮不了你，包括开发者；\n")
                + I18n.t("自己泄露的，责任在自己；拿它干违法的事，责任也在自己。");
    }
}
