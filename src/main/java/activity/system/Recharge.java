/*
 * Runs the in-game top-up screens and the yuanbao-to-jinquan exchange screen as one state machine
 * keyed on the inherited flag field. The constructor asks the recharge handler for data and parks
 * in state 106, where paint shows only a waiting indicator. doing() is polled to consume the
 * handler's activityEnable, cardEnable and exchange flags. init() builds the texts and hint bar
 * for the current flag, and keyPressed() and paint() dispatch on that same flag. changeFlag()
 * rebuilds a screen, while several back keys assign flag directly and reuse content built earlier.
 */
package activity.system;

import activity.Activity;

import common.Consts;
import common.Keys;

import control.AnimiArrow;
import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.ScrollText;
import control.Waiting;
import control.input.NumInput;

import data.ClipImage;
import data.recharge.CardInfo;
import data.recharge.RechargeInfo;
import data.recharge.SMSInfo;

import game.GameController;
import game.RoleContainer;
import game.UserController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.CaptionBack;

import net.ConnPool;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

/**
 * flag is read and written throughout but not declared here, so it is inherited from Activity.
 * Besides the FLAG_ constants it also takes the values 100 (exchange request in flight) and 106
 * (waiting for recharge data). For those two values only paint reacts.
 */
public class Recharge extends Activity
{
    /**
     * Screen states stored in flag; init(), keyPressed() and paint() each switch on them, so a new
     * state needs a case in all three.
     */
    public static final byte FLAG_FIRST = 0;
    public static final byte FLAG_AGREE = 1;
    public static final byte FLAG_SMS = 2;
    public static final byte FLAG_CARD = 3;
    public static final byte FLAG_AGREE_DESC = 4;
    public static final byte FLAG_CARD_INPUT = 5;
    public static final byte FLAG_ACTIVITY = 6;
    public static final byte FLAG_EXCHANGE = 7;
    public static final byte FLAG_FEE_MO_PAY = 8;
    public static final byte FLAG_FEE_MO_PAY_RESULT = 9;
    
    /**
     * Chooses which protocol text initUserAgreement parses and which "already read" marker (card
     * view or SMS view) gates entry to the payment screen.
     */
    private static final byte AGREE_CARD = 0;
    private static final byte AGREE_PAYSMS = 1;
    
    /**
     * Sprite-sheet metrics used by drawFirst: [0] is the width of one menu cell, [1] the height of
     * the clip window, and [2] an extra vertical offset into the image. For example, a menu 5
     * cells wide gets a 5*12 = 60 px wide clip, 11 px high.
     */
    private static final short MENUS_SIZE[] = {12, 11, 59};
    /**
     * Menu ids; each entry equals its index, so MENUS[k] == k. initFirst only ever adds ids 0, 5
     * and 2 to the visible menu.
     */
    public static final byte MENUS[] = {0, 1, 2, 3, 4, 5};
    /**
     * One row per menu id: column in cells, row in cells, and width in cells inside the UI image.
     * For id 2 ({8,0,5}) drawFirst shifts the image left by 8*12 = 96 px and up by 0*11 + 59 = 59
     * px, behind a 60 px clip.
     */
    private static final byte MENUS_POS[][] = {
        {0, 0, 4},
        {4, 0, 4},
        {8, 0, 5},
        {0, 1, 4}, 
        {4, 1, 2}, 
        {8, 3, 4}
    };
    
    /**
     * Modal flags: while isQuery or isTip is set, keySMS and keyCardInput send keys only to
     * MessageBox.getQuery() or getTip(), and paint draws that box over the screen.
     */
    private boolean isQuery;
    private boolean isTip;
    
    private byte agreeType; // 显示哪种充值协议：短信充值协议/充值卡充值协议
    /**
     * page is 1-based. pageSize is the number of pages after the first, so the indicator shows
     * page / (pageSize + 1).
     */
    private byte page;
    private byte pageSize;
    
    /**
     * Created fresh in initExchange with the range 0..1000000, so its value starts again at zero
     * each time the exchange screen is initialised.
     */
    private NumInput yuanbaoInput;
    protected RechargeInfo info;
    
    /**
     * Index into menus of the highlighted entry. drawFirst copies menus[menuSelect] into selectID
     * while painting.
     */
    private byte menuSelect;
    /**
     * Menu ids actually offered on the first screen, built by initFirst from the channels that
     * RechargeInfo reports.
     */
    private byte[] menus;
    private Image image;
    
    private MultiText activityIntroduction;
    
    /**
     * Height of the first-screen panel, set in initFirst; drawFirst centres the panel vertically
     * using half of it.
     */
    private int firstScreenHeight;
    
    private MultiText userAgreement;
    private MultiText userAgree;
    private static final String USER_AGREEMENT = "我已查看并同意《上古Ⅱ充值条款》";
    
    private MultiText activityTitle;
    private MultiText activityDesc;
    
    /**
     * lineOff is the first text line shown and lineCount the number of lines per page. Both are
     * bytes recomputed by initActivity/initAgreeDesc and keyPage.
     */
    private byte lineOff;
    private byte lineCount;
    
    private MultiText smsDesc;
    private MultiText smsAttention;
    
    private MultiText cardDesc;
    private static final String CARD_DESC = "请仔细核对,确认无误后输入.";
    
    private MultiText cardInputDesc;
    
    private MultiText province;
    
    private byte[] selectType = new byte[2]; // 0--短信充值通道下标; 1--充值卡类型下标
    /**
     * Remembered amount index per card type, allocated in doing() with one slot per card type.
     * Switching type in keyCard therefore restores that type's own amount. It must exist before
     * any card screen is initialised.
     */
    private byte[] moneySelect;
    /**
     * Which field has focus on the card screens: 0 is card type (or card number on the input
     * screen) and 1 is amount (or password). initCardInputScreen resets it to 0.
     */
    private byte choice;
    /**
     * Cursor blink state for drawCardInput. time counts paints and drawLine flips every third one.
     */
    private boolean drawLine;
    private byte time;
    /**
     * Typed card number and password as digit strings. keyCardInput caps each at 30 characters,
     * and drawCardInput turns each char back into a digit by subtracting 48.
     */
    private String cardID = "";
    private String password = "";

    /**
     * submit marks that a card request was sent, so closing the next tip returns to the card
     * screen. wait draws the network indicator over the input screen until doing() receives the
     * card reply.
     */
    private boolean submit = false;
    private boolean wait = false;
    /**
     * Guards drawFeeMoResult so the fee SMS is sent once per entry into FLAG_FEE_MO_PAY_RESULT;
     * initFeeMoPayResult clears it.
     */
    private boolean sendMessage;

    private boolean exchange = false; // 是否是来自游戏的元宝兑换请求
    
    private byte choice1;
    
    /**
     * Sub-state of the exchange screen: 0 is plain input, 10 a success query asking to continue,
     * 20 a tip box, and 30 the confirm-exchange query. keyExchange and paint both branch on it.
     */
    private byte flagoption = 0;
    
    public boolean isExchange()
    {
        return exchange;
    }

    public void setExchange(boolean exchange)
    {
        this.exchange = exchange;
    }

    /**
     * Order matters here. readUser runs before getVersion so the version sent reflects the stored
     * data. activityEnable is cleared before reqVersion so that only the reply to this request
     * later makes doing() build the first screen. Until then flag 106 shows the waiting indicator,
     * and keys are ignored because keyPressed has no case for it.
     */
    public Recharge(){
    	GameController.getInstance().setPause(true);
        info = RechargeInfo.getIns();
        image = ImagesUtil.createImageOfUI("recharge");
        // 先读取用户信息
        RechargeInfo.getIns().readUser();
        // 读取到版本号,然后向服务器请求一下,看看是否有更新
        byte version = RechargeInfo.getIns().getVersion();
        ConnPool.getRechargeHandler().activityEnable = false;
        ConnPool.getRechargeHandler().reqVersion(version);
        
        // 等待服务器返回充值数据
        flag = 106;
    }
    
    /**
     * Parses the protocol for the chosen agreement type. It does so only when RechargeInfo has a
     * version above 0 and the text is non-null; otherwise userAgreement keeps whatever it held
     * before.
     */
    private void initUserAgreement() {
        String str = null;
        if (agreeType == AGREE_CARD)
            str = info.getCardProtocol(); // 返回充值卡充值协议
        else if (agreeType == AGREE_PAYSMS) 
            str = info.getSmsProtocol(); // 返回短信充值协议
        
        if (info.getVersion() > 0 && str != null) {
            userAgreement = MultiText.parse(str, 
                              Util.MyFont, Consts.SCREEN_W - 60);
        }
        
        // 我已查看并同意《上古Ⅱ充值条款》--表示用户必须阅读他的充值条款，并表示同意
        userAgree = MultiText.parse(USER_AGREEMENT, 
                        Util.MyFont, Consts.SCREEN_W - 80);
        
        // Hint bar for the agreement screen; each segment is prefixed by a colour/key tag and
        // drawn by UIUtil.drawPressScroll on every paint.
        StringBuffer sb = new StringBuffer();
        sb.append(Consts.COLOR_STRING_MIDDLESOFT).append("查看条款,");
        sb.append(Consts.COLOR_STRING_LEFTSOFT).append("确认,");
        sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
        UIUtil.initPressScroll(sb.toString());
    }
    
    /**
     * Builds the SMS price sentence with the amounts highlighted. For money 10, gameMoney 100 and
     * present 0 it reads send 10 yuan SMS, top up 100 yuanbao, ending in a full stop. A positive
     * present adds a bonus clause before the stop instead.
     */
    private String getSMSDesc(int money, int gameMoney, int present, String pn) {
        StringBuffer sb = new StringBuffer();
        sb.append("发送");
        sb.append(MultiText.getColorString(0xf0ff00, money+"元"));
        sb.append("短信充值");
        sb.append(MultiText.getColorString(0xf0ff00, gameMoney+"个"));
        sb.append("元宝");

        if (present > 0) {
            sb.append(",赠送");
            sb.append(MultiText.getColorString(0xf0ff00, present+"个"));
            sb.append("元宝.");
        } else {
            sb.append(".");
        }
        return sb.toString();
    }
    
    /**
     * Rebuilds all texts of the SMS screen for channel selectType[0], using only entry 0 of that
     * channel's money, game-money and present arrays. keySMS calls it after every navigation key,
     * so the texts always follow the current channel.
     */
    private void initSmsScreen() {
        SMSInfo temp = info.getSMSInfoAt(selectType[0]);
        // 支持省份列表,末尾补上括号")"
        province = MultiText.parse(temp.getArea()+")", Util.MyFont, Consts.SCREEN_W - 60);
        
        smsDesc = MultiText.parse(getSMSDesc(temp.getMoney()[0], 
                temp.getGameMoney()[0], temp.getPresent()[0],
                temp.getPn()),
                Util.MyFont, Consts.SCREEN_W - 60);
        
        StringBuffer sb = new StringBuffer();
        sb.append(MultiText.getColorString(0xf0ff00, "注意"));
        sb.append(':');
        sb.append(temp.getNotice());
        smsAttention = MultiText.parse(sb.toString(), Util.MyFont, Consts.SCREEN_W - 60);
        
        sb = new StringBuffer();
        sb.append(Consts.COLOR_STRING_LEFTRIGHT).append("选择,");
        sb.append(Consts.COLOR_STRING_LEFTSOFT).append("提交,");
        sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
        UIUtil.initPressScroll(sb.toString());
    }
    
    /**
     * 充值卡充值的描述文字
     */
    private String getCardDesc(int money, int gameMoney, int present, String pn) {
        StringBuffer sb = new StringBuffer();
        // pn is inserted between the amount and the verb, so the card product name reads as part
        // of the sentence.
        sb.append(MultiText.getColorString(0xf0ff00, money+"元"));        
        sb.append(pn);
        sb.append("充");
        sb.append( MultiText.getColorString(0xf0ff00, gameMoney+"个"));
        sb.append("元宝");

        if (present > 0) {
            sb.append(",赠送");
            sb.append(MultiText.getColorString(0xf0ff00, present+"个"));
            sb.append("元宝.");
        } else {
            sb.append(".");
        }
        return sb.toString();
    }
    
    // 根据计费点索引,更新话费充值描述
    private int feeGoodsIndex;// 计费点索引
    /**
     * The fee charge screen always reads SMS channel 0; its kinds are the charge points that
     * feeGoodsIndex walks through.
     */
    private SMSInfo feeMoPayInfo;
    private CaptionBack caption;
    
    /**
     * Amount label drawn inside the framed box on the fee screen, for example "10元".
     */
    private String feeGoodsName;
    /**
     * Number of charge points in channel 0. It is only updated when that channel exists, so
     * otherwise it keeps its previous value (0 at first).
     */
    private int feeGoodsCount;
    /**
     * Menu id under the first-screen highlight, refreshed by drawFirst. menuSelect() and
     * keyFlagAgree both branch on it.
     */
    private int selectID; 
    private MultiText feeMoPayDesc;
    private boolean feeMoPayNoticeInit; // 充值公告滚动控件是否初始化
    
    /**
     * Returns the description for charge point kindID and, as a side effect, refreshes
     * feeGoodsName and the confirm text in feeMessageBox. feeMessageBox must therefore be set
     * before the first call. Clearing feeMoPayNoticeInit makes the next drawFeeMoPay re-create the
     * notice scroller below the new, possibly taller, description. With no channel, the
     * description shows zeros.
     */
    private String updateFeeMoPayDesc(int kindID) { 
        byte money = 0;
        short gameMoney = 0;
        short present = 0;
        feeGoodsName = money + "" +"元";
        feeMoPayNoticeInit = false;
        if (feeMoPayInfo != null) {
            money = feeMoPayInfo.getMoney()[kindID];
            gameMoney = feeMoPayInfo.getGameMoney()[kindID];
            present = feeMoPayInfo.getPresent()[kindID];
            feeGoodsName =feeMoPayInfo.getMoney()[kindID] + "元";
            feeMessageBox.initQuery("你选择了"+
                    MultiText.getColorString(0xf0ff00, money + "") + 
                    "元话费充值,本信息只产生正常短信费用,"+
                    MultiText.getColorString(0xfff0, "左软键确认提交."));
        }
        
        // Example: money 10, gameMoney 100, present 20 gives "10元充值100个元宝,送20个元宝." with the three
        // numbers highlighted.
        StringBuffer buff = new StringBuffer();        // 计费描述
        buff.append(MultiText.getColorString(0xf0ff00, "" + money + "元")).append("充值");
        buff.append(MultiText.getColorString(0xf0ff00, gameMoney + "个")).append("元宝");
        if (present > 0) { // 赠送元宝
            buff.append(",送" +MultiText.getColorString(0xf0ff00, present + "个"));
            buff.append("元宝.");
        } else {
            buff.append(".");
        }
        return buff.toString();
    }
    
    /**
     * Refreshes the amount description first, then installs the card-screen hint bar, which adds
     * the up/down cursor hint.
     */
    private void initCardScreen() {
        initCardDesc();
        
        StringBuffer sb = new StringBuffer();
        sb.append(Consts.COLOR_STRING_LEFTRIGHT).append("选择,");
        sb.append(Consts.COLOR_STRING_UPDOWN).append("移动光标,");
        sb.append(Consts.COLOR_STRING_LEFTSOFT).append("提交,");
        sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
        UIUtil.initPressScroll(sb.toString());
    }

    private void initCardDesc() 
    {
        // Reads the card type under selectType[1] and its remembered amount
        // moneySelect[selectType[1]]. Both indices are kept in range by the wrap-around logic in
        // keyCard.
        CardInfo temp = info.getCardInfoAt(selectType[1]);
        cardDesc = MultiText.parse(getCardDesc(temp.getMoney()[moneySelect[selectType[1]]], 
                temp.getGameMoney()[moneySelect[selectType[1]]],
                temp.getPersent()[moneySelect[selectType[1]]],
                temp.getPn()), Util.MyFont, Consts.SCREEN_W - 60);
    }
    
    /**
     * Moves the cursor to the card-number field but keeps any digits already typed in cardID and
     * password.
     */
    private void initCardInputScreen() {
        choice = 0;
        
        StringBuffer sb = new StringBuffer();
        CardInfo card = info.getCardInfoAt(selectType[1]);
        sb.append("您选择的是");
        sb.append(card.getPn());
        sb.append(MultiText.getColorString(0xf0ff00,card.getMoney()[moneySelect[selectType[1]]] + "元"));
        sb.append("充值,");
        sb.append(CARD_DESC);
        
        cardInputDesc = MultiText.parse(sb.toString(), Util.MyFont, Consts.SCREEN_W - 60);
        
        sb = new StringBuffer();
        sb.append(Consts.COLOR_STRING_UPDOWN).append("移动光标,");
        sb.append(Consts.COLOR_STRING_LEFT).append("退格,");
        sb.append(Consts.COLOR_STRING_LEFTSOFT).append("提交,");
        sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
        UIUtil.initPressScroll(sb.toString());
    }

    /**
     * Each "/m" in the built text separates lines in the query box, as the layout comment shows.
     * Setting isQuery makes keyCardInput route the next keys to the query, and a confirm there
     * sends the request.
     */
    private void initCardSubmit() {
        // 充值金额:+money*元
        // /m
        // 充值卡序列号:+cardID
        // /m
        // 充值卡密码:+password
        // /m
        // 确认提交吗？
        CardInfo card = info.getCardInfoAt(selectType[1]);
        StringBuffer sb = new StringBuffer();
        sb.append("充值金额:");
        sb.append(card.getMoney()[moneySelect[selectType[1]]]);
        sb.append("元");
        sb.append("/m");
        sb.append("充值卡序列号:");
        sb.append(cardID);
        sb.append("/m");
        sb.append("充值卡密码:");
        sb.append(password);
        sb.append("/m");
        sb.append("确认提交吗？");
        MessageBox.getQuery().initQuery(sb.toString());
        isQuery = true;
    }
    
    // 短信充值确认框
    private void initSMSSubmit() {
        // Only the first amount of the chosen SMS channel is offered. Setting isQuery hands the
        // next keys to the query box in keySMS.
        SMSInfo sms = info.getSMSInfoAt(selectType[0]);
        StringBuffer sb = new StringBuffer();
        sb.append("您选择了");
        sb.append(MultiText.getColorString(0x6cf2a6, sms.getPn()));
        sb.append(MultiText.getColorString(0xf0ff00, sms.getMoney()[0] + "元"));
        sb.append("短信充值,将使用");
        sb.append(sms.getService());
        sb.append("代收费.确定发送吗？");
        MessageBox.getQuery().initQuery(sb.toString());
        isQuery = true;
    }
    
    /**
     * Builds the exchange screen from scratch: a new caption, a new input reset to 0, the
     * explanation scroller and the hint bar. Because init() forces this state in exchange mode,
     * every init() call there also clears what was typed.
     */
    private void initExchange()
    {
        caption = new CaptionBack();
        caption.setCaption(new ClipImage(ImagesUtil.getAnimiCaption(), 38), null);
        
        yuanbaoInput = new NumInput();
        yuanbaoInput.init(0, 1000000);
        
        
        StringBuffer sb = new StringBuffer();
        // The 1:10 rate shown here is the same factor keyExchange and drawExchange use to compute
        // jinquan from the typed yuanbao.
        sb.append(MultiText.getColorString(0xff9900, "1元宝=10金券"));
        sb.append("/m");
        sb.append("元宝:用来购买商城里的收费道具.");
        sb.append("/m");
        sb.append("金券:用元宝兑换得到,可以购买部分收费道具.");
        // The scroller starts at fontHeight*5 + 65, which is 5 px below the separator that
        // drawExchange draws after its five text rows, and it ends 50 px above the screen bottom.
        // With fontHeight 12 it starts at y 125.
        ScrollText.getInstance1().scrollVInit(sb.toString(), 32, Util.fontHeight * 5 + 65, Consts.SCREEN_W - 62, Consts.SCREEN_H - (Util.fontHeight * 5 + 65) - 50);
        
        StringBuffer sb1 = new StringBuffer();
        sb1.append(Consts.COLOR_STRING_LEFTSOFT).append("确认;");
        sb1.append(Consts.COLOR_STRING_POUND).append("更正;");
        sb1.append(Consts.COLOR_STRING_LEFT).append("退格;");
        sb1.append(Consts.COLOR_STRING_RIGHTSOFT).append("退出");
        UIUtil.initPressScroll(sb1.toString());
    }

    /**
     * 处理服务器返回的充值数据、充值卡结果和元宝兑换结果
     */
    public void doing()
    {
        // Each handler flag is cleared before it is acted on, so one reply is handled once per
        // doing() call. The data reply sizes moneySelect to the card count before init() builds
        // the first screen. In exchange mode the reply only clears the flag and the screen is left
        // unchanged here.
        if (ConnPool.getRechargeHandler().activityEnable)
        {
            ConnPool.getRechargeHandler().activityEnable = false;
            if(!isExchange()){
                //初始货币选择下标
                moneySelect = new byte[info.getCardSize()];
                
                flag = FLAG_FIRST;
                init();
            }
        }
        // 充值卡充值结果
        if (ConnPool.getRechargeHandler().cardEnable) {
            ConnPool.getRechargeHandler().cardEnable = false;
            MessageBox.getTip().initTip(ConnPool.getRechargeHandler().cardDes);
            isTip = true;
            wait = false;
        }
        // Exchange replies are consumed only in state 100, which keyExchange enters after
        // reqExchange. popup() removes the Waiting control pushed at that point. Option 0 offers
        // to continue with the amounts exchanged, and option 1 shows the server message. For any
        // other option the flag stays 100.
        if(flag == 100 && ConnPool.getRechargeHandler().exchange)
        {
            ConnPool.getRechargeHandler().exchange = false;
            
            Controls.getInstance().popup();
            
            if(ConnPool.getRechargeHandler().option == 0){
                StringBuffer sb = new StringBuffer();
                sb.append("成功将"+ConnPool.getRechargeHandler().yuanbao).append(MultiText.getYuanbaoString());
                sb.append("兑换成"+ConnPool.getRechargeHandler().jinquan).append(MultiText.getJinquanString()).append("。继续兑换？");
                MessageBox.getQuery().initQuery(sb.toString());
                flagoption = 10;
                flag = FLAG_EXCHANGE;
            }else if(ConnPool.getRechargeHandler().option == 1){
                MessageBox.getTip().initTip(ConnPool.getRechargeHandler().des);
                flagoption = 20;
                flag = FLAG_EXCHANGE;
            }
        }
    }
    
    public void init()
    {
        // In exchange mode the requested state is overridden, so every init() lands on the
        // exchange screen.
        if(isExchange()){
            flag = FLAG_EXCHANGE;
        }
        switch(flag)
        {
        case FLAG_FIRST:
            initFirst();
            break;
            
        case FLAG_AGREE:
            initUserAgreement();
            break;
            
        case FLAG_SMS:
            initSmsScreen();
            break;
            
        case FLAG_CARD:
            initCardScreen();
            break;
            
        case FLAG_AGREE_DESC:
            initAgreeDesc();
            break;
                           
        case FLAG_CARD_INPUT:
            initCardInputScreen();
            break;
            
        case FLAG_ACTIVITY:
            initActivity();
            break;
            
        case FLAG_EXCHANGE:
            initExchange();
            break;
            
        case FLAG_FEE_MO_PAY:
            initFeeMoPay();
            break;
            
        case FLAG_FEE_MO_PAY_RESULT:
            initFeeMoPayResult();
            break;
       }
    }
    
    /**
     * Use this when the target screen needs fresh text and a fresh hint bar. Plain assignments to
     * flag elsewhere switch screens without rebuilding.
     */
    private void changeFlag(byte flag)
    {
        this.flag = flag;
        init();
    }
    
    
    /**
     * 初始化话费充值,默认显示第一个计费点
     */
    private void initFeeMoPay() {
        StringBuffer sb = new StringBuffer();
        sb.append(Consts.COLOR_STRING_LEFTRIGHT).append("选择,");
        sb.append(Consts.COLOR_STRING_LEFTSOFT).append("提交,");
        sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
        UIUtil.initPressScroll(sb.toString());
        
        // Every entry starts at the first charge point. feeMessageBox is fetched before
        // updateFeeMoPayDesc because that method writes the confirm text into it. feeShowAlert is
        // cleared so that keys first drive the selection.
        feeGoodsIndex = 0;
        feeMoPayInfo = info.getSMSInfoAt(0);
        if(feeMoPayInfo != null)
            feeGoodsCount = feeMoPayInfo.getKindCount();
        if(feeMessageBox == null)
            feeMessageBox = MessageBox.getQuery();
        feeMoPayDesc = MultiText.parse(updateFeeMoPayDesc(feeGoodsIndex), Util.MyFont, Consts.SCREEN_W - 60);
        feeShowAlert = false;
    }
    
    private MessageBox feeMessageBox;
    private boolean feeShowAlert;

    /**
     * 初始化充值提交结果
     */
    private void initFeeMoPayResult() {
        if(feeResultAlert == null)
            feeResultAlert = MessageBox.getQuery();
        feeResultInitText = false;
        sendMessage = false;
    }

    private boolean feeResultInitText;
    /**
     * Reads the static result right after reqSMS: 1 gives a success tip and 2 a failure tip. Any
     * other value shows nothing and leaves isTip false, so keySMS keeps handling navigation.
     */
    private void initSMSTip() {
        if (RechargeInfo.SMS_RESULT == 1) {
            MessageBox.getTip().initTip("充值请求已提交,如果您输入的信息正确,充值结果会在几分钟后生效,请注意查询.");
            isTip = true;
        } else if (RechargeInfo.SMS_RESULT == 2) {
            MessageBox.getTip().initTip("充值请求提交失败.");
            isTip = true;
        }
    }

    @Override
    public void keyPressed(int key)
    {
        // States 100 and 106 have no case, so key presses are dropped while an exchange reply or
        // the recharge data is awaited.
        switch (flag)
        {
        case FLAG_FIRST:
            keyFirst(key);
            break;
                
        case FLAG_AGREE:
            keyFlagAgree(key);
            break;
            
        case FLAG_SMS:
            keySMS(key);
            break;
            
        case FLAG_CARD:
            keyCard(key);
            break;
            
        case FLAG_AGREE_DESC:
            keyAgreeDesc(key);
            break;
            
        case FLAG_CARD_INPUT:
            keyCardInput(key);
            break;
        case FLAG_ACTIVITY:
            keyActivity(key);
            break;
            
        case FLAG_EXCHANGE:
            keyExchange(key);
            break;
            
        case FLAG_FEE_MO_PAY:
            keyFeeMoPay(key);
            break;
            
        case FLAG_FEE_MO_PAY_RESULT:
            keyFeeMoPayResult(key);
            break;
        }
    }
    
    private MessageBox feeResultAlert;
    
    /**
     * Keys are ignored until RechargeInfo.SMS_RESULT becomes positive. After that, either button
     * closes the result and changeFlag rebuilds the fee screen at its first charge point. If no
     * alert exists, the screen returns at once.
     */
    private void keyFeeMoPayResult(int key) {
        if(feeResultAlert != null){
            if (RechargeInfo.SMS_RESULT > 0) {
                KeyResult kr = feeResultAlert.keyPressed(key);
                int btn = kr.button;
                if (btn == 1 || btn == 0) {
                    changeFlag(FLAG_FEE_MO_PAY);
                }
            }
        }else
            changeFlag(FLAG_FEE_MO_PAY);
    }
    
    /**
     * 话费充值界面按键:切换计费点,提交
     * @param key
     */
    private void keyFeeMoPay(int key) {
        // While the confirm box is up it receives every key. Button 0 moves to the result state,
        // whose paint sends the SMS; button 1 only closes the box.
        if (feeShowAlert) {
            KeyResult kr = feeMessageBox.keyPressed(key);
            if (kr.button == 1) {
                feeShowAlert = false; // 取消提交
            } else if (kr.button == 0) {
                feeShowAlert = false; // 确认提交
                changeFlag(FLAG_FEE_MO_PAY_RESULT);
            }
        } else if (key == 22) {
            flag = FLAG_FIRST;
        } else if (key == 0) {
            if (feeGoodsIndex > 0) {
                feeGoodsIndex--;
            } else {
                feeGoodsIndex  = feeGoodsCount - 1;
            }
            feeMoPayDesc = MultiText.parse(updateFeeMoPayDesc(feeGoodsIndex), Util.MyFont, Consts.SCREEN_W - 60);
        } else if (key == 2) {
            if (feeGoodsIndex < feeGoodsCount - 1) {
                feeGoodsIndex++;
            } else {
                feeGoodsIndex = 0;
            }
            feeMoPayDesc = MultiText.parse(updateFeeMoPayDesc(feeGoodsIndex), Util.MyFont, Consts.SCREEN_W - 60);
        } else if (key == 21 || key == 5) {
            feeShowAlert = true;
        }

    }

    private void keyExchange(int key)
    {
        // Tip state: any of keys 22, 21 or 5 closes it and empties the input. Keys.cleanAll drops
        // the pending press so it does not reach the input on the same frame.
        if(flagoption == 20)// 提示框
        {
            if(key == 22 || key == 21 || key == 5)
            {
                flagoption = 0;
                yuanbaoInput.setInputNum(0);
                Keys.cleanAll();
            }
        }
        else if(flagoption == 10)// 服务器操作返回--继续操作
        {
            if(key == 21){
                flagoption = 0;
                yuanbaoInput.setInputNum(0);
                Keys.cleanAll();
            }
            else if(key == 22){
                ConnPool.getRechargeHandler().reqNotify();
                UserController.getInstance().destroy();
            }
        }else if(flagoption == 30){// 玩家兑换确认提示
            if(key == 21){
                Controls.getInstance().put(new Waiting());
                ConnPool.getRechargeHandler().reqExchange(yuanbaoInput.getInputNum());
                flagoption = 0;
                flag = 100;
            }else if(key == 22){
                flagoption = 0;
                yuanbaoInput.setInputNum(0);
                Keys.cleanAll();
            }
        }
        else if(key == 22)
        {
            RechargeInfo.clean();
            destroy();
            setExchange(false);
        }
        else if(key == 21)
        {
            // Any stale exchange reply flag is cleared before validating. An amount above the
            // hero's yuanbao, or zero, gives a tip; otherwise a query asks to confirm. Example: 25
            // yuanbao gives 250 jinquan in the question.
            ConnPool.getRechargeHandler().exchange = false;
            if(yuanbaoInput.getInputNum() > RoleContainer.getIns().getHero().getYuanbao())
            {
                MessageBox.getTip().initTip("你没有那么多元宝.");
                flagoption = 20;
            }
            else if(yuanbaoInput.getInputNum() == 0)
            {
                MessageBox.getTip().initTip("你输入的元宝数有误.");
                flagoption = 20;
            }
            else
            {
                StringBuffer sb = new StringBuffer();
                sb.append("确认将").append(yuanbaoInput.getInputNum()).append(MultiText.getYuanbaoString());
                sb.append("兑换成"+yuanbaoInput.getInputNum() * 10).append(MultiText.getJinquanString()).append("？");
                MessageBox.getQuery().initQuery(sb.toString());
                
                flagoption = 30;
            }
        }
        else if(key == 12)
        {
            yuanbaoInput.setInputNum(0);
        }
        else if(key == 0)
        {
            // Key 0 does double duty. When the raw key code is 11, which keyCardInput's digit
            // mapping turns into digit 4, it is passed to the input as a digit. Otherwise it
            // removes the last digit: 123 / 10 gives 12.
            if(Keys.getKeySuper() == 11)
                yuanbaoInput.keyPressed2(key);
            else
                yuanbaoInput.setInputNum(yuanbaoInput.getInputNum()/10);
        }
        else
            yuanbaoInput.keyPressed2(key);
    
        
    }
    /**
     * 协议确认界面按键
     * @param key
     */
    private void keyFlagAgree(int key) 
    {
        if (key == 5) {
            changeFlag(FLAG_AGREE_DESC); // 进入协议界面
        } else if (key == 21) {
            if (agreeType == AGREE_CARD) {
                if (info.getCardView() == 0) {
                    changeFlag(FLAG_AGREE_DESC);
                    return;
                }
            } else if (agreeType == AGREE_PAYSMS) {
                if (info.getSmsView() == 0) {
                    changeFlag(FLAG_AGREE_DESC);
                    return;
                }
            }

            if (selectID == 1) { // (PaySMS)短信充值界面
                changeFlag(FLAG_SMS);

            } else if (selectID == 2)
            { // (PayCard)充值卡充值界面
                changeFlag(FLAG_CARD);

            }else if(selectID == 5){
                changeFlag(FLAG_FEE_MO_PAY);
            }
        } else if (key == 22) {
            flag = FLAG_FIRST;
        }
        
    }

    // 短信充值选择界面
    private void keySMS(int key)
    {
        // Handling order: the result tip first, then the submit query, then navigation. Closing
        // the tip rebuilds the texts.
        if (isTip) { // 充值反馈提示框
            KeyResult kr = MessageBox.getTip().keyPressed(key);
            if (kr.button == 1) {
                initSmsScreen();
                isTip = false;
            }
        } else if (isQuery) { // 充值请求提交框
            KeyResult kr = MessageBox.getQuery().keyPressed(key);
            // The SMS content is the channel's first code, then the first character of
            // Welcome.userID, then Welcome.account in base 32. For example, account 1000 becomes
            // "v8", because 1000 = 31*32 + 8 and digit 31 is 'v'.
            if (kr.button == 0) {
                SMSInfo temp = info.getSMSInfoAt(selectType[0]);
                // 向服务器提交充值请求
                String code = temp.getSmsCode()[0];
                char c = Welcome.userID.charAt(0);
                StringBuffer sb = new StringBuffer();
                sb.append(code).append(c);
                sb.append(Integer.toString(Welcome.account, 32));
                info.reqSMS(temp.getSmsNum()[0], sb.toString());
                isQuery  = false;
                initSMSTip(); // 读取充值结果
            } else if (kr.button == 1) {
                isQuery = false;
            }
        } else {
            // Keys 0 and 2 cycle through the channels with wrap-around. initSmsScreen runs after
            // every key in this branch, including submit and back, so the texts match
            // selectType[0].
            if (key == 0) {
                if (selectType[0] > 0) {
                    selectType[0]--;
                } else {
                    selectType[0] = (byte)(info.getSMSSize() - 1);
                }
            } else if (key == 2) {
                if (selectType[0] < info.getSMSSize() - 1) {
                    selectType[0]++;
                } else {
                    selectType[0] = 0;
                }
            } else if (key == 21) {
                initSMSSubmit();
            } else if (key == 22) {
                flag = FLAG_FIRST;
            }
            initSmsScreen();
        }
    }
    
    // 充值卡选择界面按键: choice为0时切换充值卡类型, 为1时切换充值金额
    private void keyCard(int key)
    {
        if (key == 0) {
            // size is the card-type count when the type field has focus, else the number of
            // amounts for the current type. Moving left from index 0 wraps to size - 1.
            int size;
            if (choice == 0) {
                size = info.getCardSize();
            } else {
                size = info.getCardInfoAt(selectType[1]).getMoney().length;
            }

            if (choice == 0) {  // 选择充值卡类型
                if (selectType[1] > 0) {
                    selectType[1]--;
                } else {
                    selectType[1] = (byte)(size - 1);
                }
                initCardDesc();
            } else {    // 选择充值金额
                // Only the current type's slot in moneySelect changes, so each card type keeps its
                // own chosen amount.
                if (moneySelect[selectType[1]] > 0) {
                    moneySelect[selectType[1]]--;
                } else {
                    moneySelect[selectType[1]] = (byte)(size - 1);
                }
                initCardDesc();
            }
            
        } else if (key == 2) {
            // Same as the left key but moving right; the last index wraps to 0.
            int size;
            if (choice == 0) {
                size = info.getCardSize();
            } else {
                size = info.getCardInfoAt(selectType[1]).getMoney().length;
            }

            if (choice == 0) {  // 选择充值卡类型
                if (selectType[1] < size - 1) {
                    selectType[1]++;
                } else {
                    selectType[1] = 0;
                }
                initCardDesc();
            } else {    // 选择充值金额
                if (moneySelect[selectType[1]] < size - 1) {
                    moneySelect[selectType[1]]++;
                } else {
                    moneySelect[selectType[1]] = 0;
                }
                initCardDesc();
            }
        } else if (key == 3) { // 光标移到充值卡类型
            if (choice == 1) {
                choice = 0;
            }
        } else if (key == 1) { // 光标移到充值金额
            if (choice == 0) {
                choice = 1;
            }
        } else if (key == 22) {
            flag = FLAG_FIRST;
        } else if (key == 21) {
            // changeFlag is used so the input screen rebuilds its description for the chosen type
            // and amount.
            changeFlag(FLAG_CARD_INPUT);
        }
    }
    
    // 充值卡--输入卡号和密码界面
    public void keyCardInput(int key)
    {
        if (isTip) {    // 提示框
            KeyResult kr = MessageBox.getTip().keyPressed(key);
            if (kr.button == 1) {
                isTip = false;
                if (submit) {
                    changeFlag(FLAG_CARD);
                }
                submit = false;
            }
        } else if (isQuery) {   // 充值信息确认框 -> 是/否提交
            KeyResult kr = MessageBox.getQuery().keyPressed(key);
            if (kr.button == 0) {
                // cardEnable is cleared before sending, so only the reply to this request opens
                // the result tip. wait shows the network indicator, and submit makes the tip's
                // close return to the card screen.
                CardInfo temp = info.getCardInfoAt(selectType[1]);
                ConnPool.getRechargeHandler().cardEnable = false;
                info.reqCardSend(temp.getPid(),
                        temp.getMoney()[moneySelect[selectType[1]]],
                        cardID, password);
                isQuery = false;
                submit = true;
                wait = true;
            } else if (kr.button == 1) { // 更改
                isQuery = false;
                submit = false;
            }
        } else {    // 卡号和密码输入
            // The raw key code is checked before the mapped key. Codes 7 to 16 append digits 0 to
            // 9 (code 9 appends '2') to the focused field, up to 30 characters. Keys.clean
            // consumes the press so it is not handled twice.
            int keyCode = Keys.getKeySuper();
            if (keyCode >= 7 && keyCode <= 16) { // [0,9]输入ID和密码
                if (choice == 0) {
                    if (cardID.length() < 30)
                        cardID += (keyCode - 7);
                } else {
                    if(password.length() < 30)
                        password += (keyCode - 7);
                }
                Keys.clean();
                //为了只响应一次按键或已处理按键
            } else if (key == 3) {
                if (choice == 1) {
                    choice = 0;
                }
            } else if (key == 1) {
                if (choice == 0) {
                    choice = 1;
                }
            } else if (key == 0) {
                // Backspace on the focused field: one or more characters lose the last one, and an
                // empty field stays empty.
                if (choice == 0) {
                    if (cardID.length() > 1)
                        cardID  = cardID.substring(0, cardID.length() - 1);
                    else if (cardID.length() == 1)
                        cardID = "";
                } else {
                    if(password.length() > 1)
                        password = password.substring(0, password.length() - 1);
                    else if (password.length() == 1)
                        password = "";
                }
            } else if (key == 21) {
                // Both fields must be non-empty before the confirm query. When both are empty, the
                // card-number message takes precedence. submit stays false so closing the tip
                // keeps the user on this screen.
                if(cardID.length() > 0 && password.length() > 0){
                    initCardSubmit();   //充值请求提交提示界面
                } else {
                    if (cardID.length() == 0) {
                        MessageBox.getTip().initTip("充值卡卡号不能为空！");
                    } else if (password.length() == 0) {
                        MessageBox.getTip().initTip("充值卡密码不能为空！");
                    }
                    submit = false;
                    isTip = true;
                }
            } else if (key == 22) {
                flag = FLAG_CARD;
            }
        }
    }
    
    /**
     * 初始化首页:活动介绍和可用的充值菜单
     */
    private void initFirst() 
    {
        firstScreenHeight = Util.fontHeight * 4 + 110 - 10;
        
        int index = 0;
        byte[] temp = new byte[MENUS.length - 1];
        // 默认获得 "充值公告"
        temp[index++] = MENUS[0];
        
        activityIntroduction = MultiText.parse("    " + info.getActivityIntroduction(),
                Util.MyFont, 270);
        
        // 是否有短信充值通道; 
        if (info.getSMSSize() > 0) { 
            temp[index++] = MENUS[5];
        }
        // 是否有充值卡充值通道
        if (info.getCardSize() > 0) {
            temp[index++] = MENUS[2];
        }
                
        menus = new byte[index];
        System.arraycopy(temp, 0, menus, 0, index);
    }

    /**
     * 初始化方法,活动公告界面
     */
    private void initActivity() {
        // The four leading spaces indent the first line of the notice text.
        activityDesc = MultiText.parse("    " + info.getActivityDesc(), 
                                Util.MyFont, Consts.SCREEN_W - 60);
        StringBuffer sb2 = new StringBuffer();
        sb2.append( "    "+info.getActivityCaption());
        activityTitle = MultiText.parse(sb2.toString(), 
                                    Util.MyFont, 190);
        // 按可显示的行数分页
        final int y1 = 31;
        // Lines per page come from the drawable band between y 31 and SCREEN_H - 76. With SCREEN_H
        // 320 and fontHeight 12 that gives 213 / 12 = 17 lines. Then 40 description lines give
        // pageSize 2, so three pages.
        final int y2 = Consts.SCREEN_H - 47 - 29;
        lineCount = (byte)((y2 - y1) / Util.fontHeight);
        lineOff = 0;
        pageSize = (byte)(activityDesc.getLineCount() / lineCount);
        page = 1;
        StringBuffer sb = new StringBuffer();
        sb.append(Consts.COLOR_STRING_LEFTRIGHT).append("翻页,");
        sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("关闭");
        UIUtil.initPressScroll(sb.toString());
    }
    
    /**
     * 充值协议
     */
    public void initAgreeDesc() {
        final int y1 = 57;
        final int y2 = Consts.SCREEN_H - 56;
        lineCount = (byte)((y2 - y1) / Util.fontHeight);
        lineOff = 0;
        pageSize = (byte)((userAgreement.getLineCount() - 1) / lineCount);
        page = 1;
        StringBuffer sb = new StringBuffer();
        sb.append(Consts.COLOR_STRING_LEFTSOFT).append("同意协议");
        sb.append(Consts.COLOR_STRING_LEFTRIGHT).append("翻页,");
        sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("关闭");
        UIUtil.initPressScroll(sb.toString());
    }
    
    // 翻页按键处理：
    // 返回0：左软键或确认键
    // 返回1：右软键
    // 返回-1：其他按键
    private byte keyPage(int key) {
        if (key == 0) {
            if (page > 1) {
                page--;
                lineOff = (byte)((page - 1) * lineCount);
            }
        } else if (key == 2) {
            if (page - 1 < pageSize) {
                page++;
                lineOff = (byte)((page - 1) * lineCount);
            }
        } else if ((key == 21) || (key == 5)) {
            return 0;
        } else if (key == 22) {
            return 1;
        }
        
        return -1;
    }
    
    /**
     * Confirming marks the protocol as read, which lets keyFlagAgree proceed and makes
     * drawUserAgreeMent show the tick. Both confirm and close return to the agreement screen
     * without re-initialising it, so the already parsed text and hint bar are reused.
     */
    private void keyAgreeDesc(int key) {
        byte temp = keyPage(key);
        
        if (temp == 0) {
            if (agreeType == AGREE_CARD) {
                if (info.getCardView() == 0) {
                    info.setCardView((byte)1);
                }
            } else if (agreeType == AGREE_PAYSMS) {
                if (info.getSmsView() == 0) {
                    info.setSmsView((byte)1);
                }
            }
            
            flag = FLAG_AGREE;
        } else if (temp == 1) {
            flag = FLAG_AGREE;
        }
    }

    private void keyActivity(int key) {
        // Paging keys return -1 and keep the notice open; any confirm or back key returns to the
        // first screen.
        if (keyPage(key) > -1) {
            flag = FLAG_FIRST;
        }
    }
    
    private void keyFirst(int key) {
        // Keys 3 and 1 move the highlight with wrap-around. selectID is only refreshed by
        // drawFirst, so a confirm acts on the entry highlighted in the last painted frame.
        if (key == 3) {
            if (menuSelect > 0) {
                menuSelect--;
            } else {
                menuSelect = (byte)(menus.length - 1);
            }
        } else if ((key == 21) || (key == 5)) { 
            menuSelect();
        } else if (key == 1) {
            if (menuSelect < menus.length - 1) {
                menuSelect++;
            } else {
                menuSelect = 0;
            }
        } else if (key == 22) {
            // Backing out of the first screen clears RechargeInfo before destroying this activity.
            RechargeInfo.clean();
            destroy();
        }
    }
    
    private void menuSelect()
    {
        // Ids 1 and 5 both lead through the SMS protocol; id 5 continues to the fee charge screen
        // in keyFlagAgree. Id 3 goes straight to the exchange.
        switch (selectID) {
        case 0:
            changeFlag(FLAG_ACTIVITY);
            break;
            
        case 1:
            agreeType = AGREE_PAYSMS;
            changeFlag(FLAG_AGREE);
            break;
            
        case 2:
            agreeType = AGREE_CARD;
            changeFlag(FLAG_AGREE);
            break;
            
        case 3:
            changeFlag(FLAG_EXCHANGE);
            break;
            
        case 5:
            agreeType = AGREE_PAYSMS;
            changeFlag(FLAG_AGREE);
            break;
            
        default:
            break;
        }
    }
    
    
    /**
     * 重绘
     */
    public void paint(Graphics g)
    {
        switch (flag) {
        case FLAG_FIRST:
            drawFirst(g);
            break;
            
        case FLAG_AGREE:
            drawUserAgreeMent(g);
            break;
            
        case FLAG_SMS:
            // The modal boxes are drawn after the screen so they appear on top; the query comes
            // before the tip.
            drawSmsScreen(g);
            if(isQuery)
                MessageBox.getQuery().draw(g);
            if (isTip)
                MessageBox.getTip().draw(g);
            break;
            
        case FLAG_CARD:
            drawCardScreen(g);
            break;
            
        case FLAG_AGREE_DESC:
            drawAgreeDesc(g);
            break;
            
        case FLAG_CARD_INPUT:
            drawCardInput(g);
            if(isQuery)
                MessageBox.getQuery().draw(g);
            if (isTip) 
                MessageBox.getTip().draw(g);
            if (wait)
                UIUtil.drawNetWaiting(g);
            break;
            
        case FLAG_ACTIVITY:
            drawActivity(g);
            break;
            
        case FLAG_EXCHANGE:
        // State 100 reuses the exchange drawing and adds the Controls layer, which holds the
        // Waiting control pushed by keyExchange.
        case 100:
            drawExchange(g);
            Controls.getInstance().draw(g);
            if(flagoption == 20)
            {
                MessageBox.getTip().draw(g);
            }
            if(flagoption == 10){
                MessageBox.getQuery().draw(g);
            }
            if(flagoption == 30){
                MessageBox.getQuery().draw(g);
            }
            break;
            
        case FLAG_FEE_MO_PAY:
            drawFeeMoPay(g);
            break;
            
        // The result overlay is drawn on top of the fee screen, so the chosen charge point stays
        // visible behind it.
        case FLAG_FEE_MO_PAY_RESULT:
            drawFeeMoPay(g);
            drawFeeMoResult(g);
            break;
                
        case 106:
            UIUtil.drawNetWaiting(g); 
            break;
        }
    }

    /**
     * 话费充值提交结果
     * @param g
     */
    private void drawFeeMoResult(Graphics g) {
        // The SMS is sent from inside paint, on the first frame after entering the result state,
        // and sendMessage keeps it to once. Its body is the code of the selected charge point,
        // "#", and getEif of the channel area; the number is always channel 0's first one.
        if (!sendMessage) {
            UIUtil.drawNetWaiting(g);
            String content = feeMoPayInfo.getSmsCode()[feeGoodsIndex] + "#" + RechargeInfo.getEif(feeMoPayInfo.getArea());
            info.reqSMS(feeMoPayInfo.getSmsNum()[0], content);
            sendMessage = true;
        }
        // Until a positive result arrives only the waiting indicator shows. The alert text is
        // chosen once (1 means success, any other positive value failure) and then redrawn every
        // frame.
        if (RechargeInfo.SMS_RESULT > 0) {
            if (!feeResultInitText) {
                if (RechargeInfo.SMS_RESULT == 1) {
                    feeResultAlert.initQuery("充值申请提交成功！稍后你将在游戏外收到一条短信,请按照提示回复信息,完成充值.");
                } else {
                    feeResultAlert
                            .initQuery("您的充值请求发送失败,请您稍后再试！");
                }
                feeResultInitText = true;
            }

            feeResultAlert.draw(g);
        } else {
            UIUtil.drawNetWaiting(g);
        }
    }

    /**
     * 话费充值描述
     * @param g
     */
    private void drawFeeMoPay(Graphics g) {
        UIUtil.drawBack1(g, 0);
        UIUtil.drawCaption(g, image, 0, 28 + 75, 10 + 63, 13);
        UIUtil.drawBoxFrame(g, 7, 30, Consts.SCREEN_W - 14, Consts.SCREEN_H - 59);
        UIUtil.drawSmallBox(g, 13, 33, Consts.SCREEN_W - 26, Consts.SCREEN_H - 70,0x1a201e);
        HighGraphics.drawImage(g, image, 31, 50, 71, 70, 83, 11);
        
        // Example with fontHeight 12: the amount box sits at y 70 and is 16 px high, the
        // description starts at 101, and two lines put the separator at 130 and the notice
        // scroller at 135.
        int y = 70;
        // 金额显示框样式绘制
        ImagesUtil.drawSkillFrame(g, 45, y, Util.fontWidth * 3, Util.fontHeight + 4, 0x604c6b);
        g.setColor(0xffffff);
        g.drawString(feeGoodsName,45 + Util.fontWidth * 3 / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
        // 向左,向右方向箭头
        AnimiArrow.getInstance().drawArrows(g, 45, y + (Util.fontHeight + 4) / 2 - 1, 45 + Util.fontWidth * 3);
        
        y += (Util.fontHeight + 4) + 15;
        feeMoPayDesc.draw(g, 30, y, Util.fontHeight, 0xffffff);
        y += feeMoPayDesc.getLineCount() * Util.fontHeight + 5;
        
        g.setColor(0xffffff);
        g.drawLine(30, y, Consts.SCREEN_W - 30, y);
        y += 5;
        // The notice scroller is created here rather than in initFeeMoPay because its top depends
        // on the height of the description just drawn.
        if(!feeMoPayNoticeInit){
            ScrollText.getInstance1().scrollVInit(feeMoPayInfo.getNotice(), 30, y, Consts.SCREEN_W - 60, Consts.SCREEN_H - y - 40, false);
            feeMoPayNoticeInit = true;
        }
        // 充值注意:
        ScrollText.getInstance1().drawScroll(g);
        UIUtil.drawPressScroll(g);
        
        // The confirm box is drawn last so it covers the fee screen.
        if(feeShowAlert)
            feeMessageBox.draw(g);
    }
    
    private void drawExchange(Graphics g)
    {
        caption.draw(g);
        
        UIUtil.drawSmallBox(g, 13, 42, Consts.SCREEN_W - 26, Consts.SCREEN_H - 80, 0x232d28, 255);
        
        // Rows step by fontHeight + 2 from y 50: the prompt, the input, the jinquan it would buy,
        // the "held" label, and then the held yuanbao and jinquan. Each number's end x, returned
        // by drawShuzi, places the icon that follows it.
        int x = 31;
        int y = 50;
        HighGraphics.drawString(g, "请输入要兑换的元宝数量:", x, y, 0xffffff);
        y += Util.fontHeight + 2;
        
        if(choice1 == 0){
            ImagesUtil.drawSkillFrame(g, x, y, 50, Util.fontHeight, 0x604c6b);
        }else{
            ImagesUtil.drawSkillFrame(g, x, y, 50, Util.fontHeight, 0x32213d);
        }
        UIUtil.drawShuziRight(g, 0, yuanbaoInput.getInputNum(), x + 45, y + Util.fontHeight/2 - 4);
        ImagesUtil.getAnimiJinbi().drawModule(g, x + 55, y + Util.fontHeight/2 - 5, 4);
        
        y += Util.fontHeight + 2;
        HighGraphics.drawString(g, "可兑换:", x, y, 0xff9900);
        int num = yuanbaoInput.getInputNum()*10;
        int tmpX = UIUtil.drawShuzi(g, 0, num, x + Util.fontWidth * 5, y + Util.fontHeight/2 - 4);
        ImagesUtil.getAnimiJinbi().drawModule(g, tmpX + 6, y + Util.fontHeight/2 - 4, 3);
        
        y += Util.fontHeight + 2;
        HighGraphics.drawString(g, "目前持有:", x, y, 0x66CCFF);
        
        y += Util.fontHeight + 2;
        num = RoleContainer.getIns().getHero().getYuanbao();
        tmpX = UIUtil.drawShuzi(g, 0, num, x, y + Util.fontHeight/2 - 4);
        ImagesUtil.getAnimiJinbi().drawModule(g, tmpX + 6, y + Util.fontHeight/2 - 4, 4);
        
        num = RoleContainer.getIns().getHero().getJinquan();
        tmpX = UIUtil.drawShuzi(g, 0, num, tmpX + 20, y + Util.fontHeight/2 - 4);
        ImagesUtil.getAnimiJinbi().drawModule(g, tmpX + 6, y + Util.fontHeight/2 - 4, 3);
        
        y += Util.fontHeight + 2;
        // The separator lands at 60 + 5*fontHeight, 5 px above where initExchange placed the
        // explanation scroller.
        g.setClip(0,0,Consts.SCREEN_W,Consts.SCREEN_H);
        g.setColor(0x999999);
        g.fillRect(x,y,Consts.RECT_GAME.w - 62,1);
        // 兑换说明
        ScrollText.getInstance1().drawScroll(g);
        UIUtil.drawPressScroll(g);   
    }
    
    private void drawSmsScreen(Graphics g) {
        UIUtil.drawBack1(g, 0);
        UIUtil.drawCaption(g, image, 85, 0, 72, 13);
        UIUtil.drawSmallBox(g, 13, 29, Consts.SCREEN_W - 26, Consts.SCREEN_H - 69,0x1a201e);
        
        HighGraphics.drawImage(g, image, 31, 57, 0, 26, 119, 11);

        int suby = 5;
        SMSInfo sms = info.getSMSInfoAt(selectType[0]);
        // 短信通道名称框
        int tabWidth = Util.fontWidth * sms.getPn().length();
        ImagesUtil.drawSkillFrame(g, 42, 76 - suby, tabWidth + 10, Util.MyFont.getBaselinePosition()+6, 0x604c6b);
        ImagesUtil.drawArrow(g, 2, 31 - ImagesUtil.changeValue, 83 - suby);
        ImagesUtil.drawArrow(g, 3, tabWidth + 42 + 15 + ImagesUtil.changeValue, 83 - suby);
        g.setClip(0, 0, Consts.SCREEN_W,Consts.SCREEN_H);

        // Shared arrow animation: ImagesUtil.changeTime counts frames and flips changes every
        // changeCount frames, so changeValue swings back and forth. Every screen that draws these
        // arrows advances the same counter once per paint.
        ImagesUtil.changeTime++;
        if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
            ImagesUtil.changes *= -1;
            ImagesUtil.changeTime = 0;
        }
        ImagesUtil.changeValue += ImagesUtil.changes;
        g.setClip(0, 0, Consts.SCREEN_W,Consts.SCREEN_H);
        g.setColor(0xffffff);
        g.drawString(sms.getPn(), 47, 77 - suby, 20);
        g.setColor(0xf0ff00);        
        g.drawString("(支持省份:", 123, 76 - suby, 20);
        // The province list starts one line below the channel row; the description and the notice
        // are pinned at y 135 and 155.
        province.draw(g, 31, Util.fontHeight + 76, Util.fontHeight, 0xf0ff00);
        smsDesc.draw(g, 31, 135, Util.fontHeight, 0xffffff);
        smsAttention.draw(g, 31, 155, Util.fontHeight, 0xffffff);
        
        UIUtil.drawPressScroll(g);
        ImagesUtil.drawButtons(g);
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
    }

    private void drawUserAgreeMent(Graphics g) {
        UIUtil.drawBack1(g, 0);
        UIUtil.drawCaption(g, image,0, 0, 85, 13);
         UIUtil.drawSmallBox(g, 13, 29, Consts.SCREEN_W - 26, Consts.SCREEN_H - 69,0x1a201e);
        
        // Shows only the first screenful of the protocol. Lines start at y 57 while the next line
        // still fits above the checkbox row at SCREEN_H - 56 - 2*fontHeight. With SCREEN_H 320 and
        // fontHeight 12 the row is at 240 and 15 lines are drawn.
        int y = 57;
        int y2 = Consts.SCREEN_H - 56 - Util.fontHeight*2;
        int i = 0;
        while ((y + Util.fontHeight < y2) &&
                i < userAgreement.getLineCount()) {
            g.setClip(0, 0, Consts.SCREEN_W, 
                    Consts.SCREEN_H);
            userAgreement.drawLine(g, i, 31, y, 0xffffff);
            y += Util.fontHeight;
            i++;
        }
        
        y = y2;
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        g.setColor(0xffffff);
        g.fillRect(31, y, 16, 16);
        userAgree.draw(g, 51, y, Util.fontHeight, 0xf0ff00);
        
        // The tick image is drawn into the white box only after the protocol for the current type
        // has been confirmed in keyAgreeDesc.
        if ((agreeType == AGREE_CARD && info.getCardView() > 0) || (
                agreeType == AGREE_PAYSMS && info.getSmsView() > 0) 
                                                            ) {
            HighGraphics.drawImage(g, image, 31, y, 119, 26, 11, 16);
        }
        UIUtil.drawPressScroll(g);
        ImagesUtil.drawButtons(g);
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        
    }

    // 充值卡选择界面
    private void drawCardScreen(Graphics g) {
        UIUtil.drawBack1(g, 0);
        UIUtil.drawCaption(g, image, 0, 13, 85, 13);
         UIUtil.drawSmallBox(g, 13, 29, Consts.SCREEN_W - 26, Consts.SCREEN_H - 69,0x1a201e);
        
        HighGraphics.drawImage(g, image, 31, 40, 0, 37, 95, 11);
        HighGraphics.drawImage(g, image, 31, 99, 71, 70, 83, 11);

        int tabColor = 0x604c6b;
        int tabColor1 = tabColor;
        int darkColor = 0x32213d;
        int tmpY = 83;
        int tabY = 158;
        int arrorX1,arrorX2;
        
        int suby1 = 20;
        int suby2 = 30;
        // The focused field gets colour 0x604c6b and the other 0x32213d. The arrows move to the
        // focused field: y 128 and x 31 to 103 for the amount, or y 69 and x 31 to 192 for the
        // card type.
        if (choice > 0){ 
            // 更改金额
            tabColor1 = darkColor;
            arrorX1 = 31;
            arrorX2 = 31 + 72;
            tabY -= suby2;
        } else {
            // 更改充值卡类型
            tabColor = darkColor;
            arrorX1 = 31;
            arrorX2 = 135+37+20;
            tabY = 89 - suby1;
        }
        // 充值卡类型框
        ImagesUtil.drawSkillFrame(g, 42, tmpY - suby1, 145, 22, tabColor1);
        // 金额框
        ImagesUtil.drawSkillFrame(g, 42, 151 - suby2, 52, 22, tabColor);
        // 切换箭头
        ImagesUtil.drawArrow(g, 2, arrorX1 - ImagesUtil.changeValue, tabY);
        ImagesUtil.drawArrow(g, 3, arrorX2 + ImagesUtil.changeValue, tabY);
          
        g.setClip(0, 0, Consts.SCREEN_W,Consts.SCREEN_H);
        g.setColor(0xffffff);
        // 充值卡类型
        g.drawString(info.getCardInfoAt(selectType[1]).getPn(), 45, tmpY+( 22-Util.fontHeight)/2 - suby1, 20);
        // 充值金额
        g.drawString(info.getCardInfoAt(selectType[1]).getMoney()[moneySelect[selectType[1]]] + "元", 45,151 +( 22-Util.fontHeight)/2-suby2, 20);
        
        ImagesUtil.changeTime++;
        if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
            ImagesUtil.changes *= -1;
            ImagesUtil.changeTime = 0;
        }
        ImagesUtil.changeValue += ImagesUtil.changes;
        // 充值说明
        cardDesc.draw(g, 31, 150 , Util.fontHeight, 0xffffff);
        UIUtil.drawPressScroll(g);
        ImagesUtil.drawButtons(g);
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
    }

    /**
     * 充值卡卡号和密码输入界面
     * @param g
     */
    private void drawCardInput(Graphics g) {
        UIUtil.drawBack1(g, 0);
        UIUtil.drawCaption(g, image,0, 13, 85, 13);
         UIUtil.drawSmallBox(g, 13, 29, Consts.SCREEN_W - 26, Consts.SCREEN_H - 69,0x1a201e);
        
        int y = 37;
        cardInputDesc.draw(g, 31, y, Util.fontHeight, 0xffffff);
        int suby = 40;
        int suby2 = 50;
        HighGraphics.drawImage(g, image, 31, 158 - suby, 0, 48, 70, 11);
        HighGraphics.drawImage(g, image, 31, 209 - suby2, 70, 48, 59, 11);
        int tabColor = 0x604c6b;
        int tabColor1 = tabColor;
        byte font1 = 0;
        byte font2 = 0;
        int y3;
        // Here the focused field is drawn with digit font 4 and a 0x604c6b frame. The cursor is
        // placed at the end x of its digits, just below the field.
        if (choice > 0){ 
            // 密码
            tabColor1 = 0x32213d;
            font2 = 4;
            y3 = 238 - suby2;
        } else {
            // 卡号
            tabColor = 0x32213d;
            font1 = 4;
            y3 = 187 - suby;
        }
        // 序列号底框
        ImagesUtil.drawSkillFrame(g, 31, 173 - suby, 190, 21, tabColor1);
        // 密码底框
        ImagesUtil.drawSkillFrame(g, 31, 224 - suby2, 190, 21, tabColor);

        int x1 = 34;
        int y1 = 180 - suby;
        for (int i = 0; i < cardID.length(); i++) {
            int a = cardID.charAt(i) - 48;
            x1 = UIUtil.drawShuzi(g, font1, a, x1, y1);
        }

        int x2 = 34;
        int y2 = 231 - suby2;
        for (int i = 0; i < password.length(); i++) {
            int a = password.charAt(i) - 48;
            x2 = UIUtil.drawShuzi(g, font2, a, x2, y2);
        }
        
        // 光标位置
        int x;
        if(choice > 0){
            x = x2;
        } else {
            x = x1;
        }
        
        g.setClip(0, 0,Consts.SCREEN_W, Consts.SCREEN_H);
        // time counts paints, and every third one flips drawLine, which makes the cursor blink.
        time++;
        if(time %3 == 0)
        {
            drawLine = !drawLine;
        }
        if(drawLine){
            g.setColor(0xf0ff00);
            g.drawLine(x, y3, x + 5, y3);
        }
        UIUtil.drawPressScroll(g);
        ImagesUtil.drawButtons(g);
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
    }

    private void drawAgreeDesc(Graphics g) {
        UIUtil.drawBack1(g, 0);
        UIUtil.drawCaption(g, image,0, 0, 85, 13);
         UIUtil.drawSmallBox(g, 13, 29, Consts.SCREEN_W - 26, Consts.SCREEN_H - 69,0x1a201e);

    userAgreement.draw(g, 31, 57, lineOff, lineCount, 
                Util.fontHeight, 0xffffff);
        
        // The page indicator centres a slash on the screen, with the current page to its left and
        // pageSize + 1 to its right. Each arrow appears only when there is a page in that
        // direction.
        int y = Consts.SCREEN_H - 56;
        int x = Consts.SCREEN_W / 2 - 2;
        ImagesUtil.drawSplash(g, 0, x, y);
        x -= 9;
        ImagesUtil.drawNum(g, 0, page, x, y);
        
        x = Consts.SCREEN_W / 2 - 2 + 5;
        ImagesUtil.drawNum(g, 1, pageSize + 1, x, y);
        
        int x1 = Consts.SCREEN_W / 2 - 20;
        int x2 = Consts.SCREEN_W / 2 + 17;
        if (page > 1) {  // 向左箭头
            x1 -= ImagesUtil.changeValue;
            ImagesUtil.drawArrow(g, 2, x1, y);
        }
        
        if (page < pageSize + 1) {  // 向右箭头
            x2 += ImagesUtil.changeValue;
            ImagesUtil.drawArrow(g, 3, x2, y);
        }
        
        ImagesUtil.changeTime++;
        if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
            ImagesUtil.changes *= -1;
            ImagesUtil.changeTime = 0;
        }
        ImagesUtil.changeValue += ImagesUtil.changes;
        
        UIUtil.drawPressScroll(g);
        ImagesUtil.drawButtons(g);
    }
    
    /**
     * 首页
     * 
     * @param g
     */
    private void drawFirst(Graphics g) {
        
        // The panel is centred vertically via half of firstScreenHeight. The intro loop stops when
        // y1 reaches endY, so at most four lines of the introduction are shown.
        int x = (Consts.SCREEN_W / 2 - 99) - 40;
        int y = Consts.SCREEN_H / 2 - firstScreenHeight / 2;
        
        g.setClip(x, y, 278, 34);
        g.drawImage(ImagesUtil.imgPickbox, x, y, 20); 
        g.setClip(Consts.SCREEN_W / 2 - 36 - 20, y + 10, 113, 18);
        UIUtil.drawTraceString(g, "充值活动公告", 0, Consts.HALF_SW, y + 17 - Util.fontHeight/2 + 2, 0xffff00, 0, Graphics.TOP|Graphics.HCENTER);
        
        g.setClip(x, y + 34, 198, firstScreenHeight - 34);
        UIUtil.drawShadowFrame(g, x, y + 34, 278, firstScreenHeight - 34, 0x604c6b, 0xcc);
        UIUtil.drawSmallBox(g, x, y, 278, firstScreenHeight, 0x604c6b, 0x000000);
        
        // 活动介绍
        int y1 = y + 34;
        
        y1 += 3;
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        
        int endY = y1 + Util.fontHeight * 4;
        int i = 0;
        while ((y1 + Util.fontHeight < endY + Util.fontHeight) && i < activityIntroduction.getLineCount()) {
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
            activityIntroduction.drawLine(g, i, x + 10, y1, 0xffffff);
            y1 += Util.fontHeight;
            i++;
        }
        
        // 显示已有的菜单
        y1 = endY + (MENUS.length - menus.length - 1) * 22 - 45;
        x = Consts.SCREEN_W / 2 - 33;
        int suby = -3;
        for (i = 0; i < menus.length; i++)
        {
            int color = 0x32213d;
            if (i == menuSelect)
            {
                color = 0x604c6b;     // 焦点色彩
                // Painting this entry also records its id in selectID, which keyFirst's confirm
                // reads.
                selectID = menus[i];
            }
            
            // 菜单面板背影(选中部分)
            ImagesUtil.drawSkillFrame(g, x, y1 - suby, 60+7, 18, color);
            //菜单图片
            int tempX = MENUS_POS[menus[i]][2] * MENUS_SIZE[0];
            
            tempX = (Consts.SCREEN_W - tempX) / 2;

            g.setClip(tempX, y1 + 3 - suby, 
                    MENUS_POS[menus[i]][2] * MENUS_SIZE[0], 
                    MENUS_SIZE[1]);
            g.drawImage(image, tempX - MENUS_POS[menus[i]][0] * MENUS_SIZE[0],
                    y1 + 3 - MENUS_POS[menus[i]][1] * MENUS_SIZE[1] 
                    - MENUS_SIZE[2]  - suby, 20);
            y1 += 20;
        }
    }
    
    private void drawActivity(Graphics g) {
            UIUtil.drawBack1(g, 0);
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
            UIUtil.drawSmallBox(g, 13, 29, Consts.SCREEN_W - 26, Consts.SCREEN_H - 69,0x1a201e);
            g.setColor(0xffffff);
        // Title and description are paged with the same lineOff and lineCount. The description
        // starts one line plus 6 px below y 29, under the title.
        activityTitle.draw(g, 31, 31+4, lineOff, lineCount, Util.fontHeight, 0xffffff);
        activityDesc.draw(g, 31, 29 + Util.fontHeight + 6, lineOff, lineCount, 
                Util.fontHeight, 0xffffff);
        
        int y = Consts.SCREEN_H - 56;
        int x = Consts.SCREEN_W / 2 - 2;
        ImagesUtil.drawSplash(g, 0, x, y);
        x -= 9;
        ImagesUtil.drawNum(g, 0, page, x, y);
        
        x = Consts.SCREEN_W / 2 - 2 + 5;
        ImagesUtil.drawNum(g, 1, pageSize + 1, x, y);
        
        int x1 = Consts.SCREEN_W / 2 - 20;
        int x2 = Consts.SCREEN_W / 2 + 17;
        if (page > 1) {  // 向左箭头
            x1 -= ImagesUtil.changeValue;
            ImagesUtil.drawArrow(g, 2, x1, y);
        }
        
        if (page < pageSize + 1) {  // 向右箭头
            x2 += ImagesUtil.changeValue;
            ImagesUtil.drawArrow(g, 3, x2, y);
        }
        
        ImagesUtil.changeTime++;
        if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
            ImagesUtil.changes *= -1;
            ImagesUtil.changeTime = 0;
        }
        ImagesUtil.changeValue += ImagesUtil.changes;
        
        UIUtil.drawPressScroll(g);
        ImagesUtil.drawButtons(g);
    }
    
}
