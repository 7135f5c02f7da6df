/*
 * Decodes smithing replies into public fields and builds the outgoing smithing requests. These
 * cover punching, injecting, breaking, enchasing, compound menus and books, material checks,
 * attach-magic and enhance steps, and enchase cleaning. parse picks a branch from the low byte of
 * the packet type, stores the decoded values and sets that branch's Enable flag last. Several
 * branches read an attached item only for certain option values, so an item field can still hold
 * data from an earlier reply. Requests that carry materials read three fixed slots of a
 * caller-supplied ItemValue array and send a count followed by count and key pairs. clean drops
 * many decoded results but no Enable flags.
 */
package net.lorrarix;

import data.item.ItemValue;
import data.smith.AssistantResponse;
import data.smith.BookItems;

import net.ConnPool;
import net.Encoder;
import net.Packet;

public class SmithHandler extends Handler {

	public SmithHandler(int procotolType) {
		super(procotolType);
		ConnPool.register(this);
	}

	public boolean punchEnable;
	public byte punchOption;
	public String punchDesc;
	public ItemValue punchItem;

	public boolean injectEnable;
	public byte injectOption;
	public String injectDesc;
	public ItemValue injectItem;

	public boolean breakEnable;
	public String breakDesc;

	public boolean enchaseEnable;
	public byte enchaseOption;
	public String enchaseDesc;
	public ItemValue enchaseItem;
	
	public boolean compound1menuEnable;
	public byte compound1menuCount;
	public byte compound1menuID[];
	public String compound1menuName[];
	
	public boolean compound2menuEnable;
	public short  compound2menuCount;
	public String compound2menuItemCode[];
	public String compound2menuItemName[];
	
	public boolean composeBookEnable;
	public BookItems composeBook;
	
	public boolean checkEnable;
	public byte  checkisExist;
	public ItemValue checkItem;
	
	public boolean composeAssistantEnable;
	public AssistantResponse composeAssistant;
	
	public boolean composeEnable;
	public String  composeDesc;
	public byte composeOption;
	
	
	public boolean attachMagicBookEnable;
	public BookItems attachMagicBook;
	
	public boolean attachMagicAssistantEnable;
	public AssistantResponse attachMagicAssistant;
	
	public boolean attachMagicEnable;
	public String  attachMagicDesc;
	public byte attachMagicOption;
	
	public boolean enhanceMenuEnable;
	public byte enhanceMenuItemsCount;
	public String[] enhanceMenuItemsCode;
	public String[] enhanceMenuItemsName;
	
	public boolean enhanceDetailEnable;
	public String enhanceDetailDesc;
	
	public boolean enhanceBookEnable;
	public BookItems enhanceBook;
	
	public boolean enhanceAssistantEnable;
	public AssistantResponse enhanceAssistant;
	
	public boolean enhanceEnable;
	public String enhanceDesc;
	public byte enhanceOption;
	public ItemValue itemok;
	
	public boolean cleanEnchaseEnable;
	public String cleanEnchaseDesc;
	
	public boolean injectBookEnable;
	public BookItems injectBook;
	
	@Override
	public void parse(Packet in) {
		byte option = in.getOption();
		// The low 8 bits are used, so types compare as values from 0 to 255.
		int pst = in.getType() & 0xFF;
		switch (pst) {
		case 3:
			// Reads the option, then the description, then an item only when the option is 0.
			// Otherwise injectItem keeps its earlier value.
			injectOption = option;
			injectDesc = in.decodeString();
			if (option == 0) {
				injectItem = ItemValue.read(in);
			}
			injectEnable = true;
			break;
		case 1:
			punchOption = option;
			punchDesc = in.decodeString();
			if (option == 0) {
				punchItem = ItemValue.read(in);
			}
			punchEnable = true;
			break;
		case 5:
			// Only a description is read; this reply has no option and no item.
			breakDesc = in.decodeString();
			breakEnable = true;
			break;
		case 7:
			enchaseOption = option;
			enchaseDesc = in.decodeString();
			if (option == 0) {
				enchaseItem = ItemValue.read(in);
			}
			enchaseEnable = true;
			break;
		case 9: {
			// A byte count comes first, then an ID byte and a name for each entry. A count of 0
			// leaves empty arrays and still sets the flag.
			byte t = in.decodeByte();
			compound1menuCount	= t;
			compound1menuID		= new byte[t];
			compound1menuName	= new String[t];
			for ( int i=0; i<t; i++ ) {
				compound1menuID[i]		= in.decodeByte();
				compound1menuName[i]	= in.decodeString();
			}
	    	compound1menuEnable =	true;
		} break;
		case 17: {
			// Unlike the first menu, the count here is a short, and each entry has a code string
			// and a name string.
			short t = in.decodeShort();
			compound2menuCount	=	t;
			compound2menuItemCode	=	new String[t];
			compound2menuItemName	=	new String[t];
			for ( int i=0; i<t; i++ ) {
				compound2menuItemCode[i]	=	in.decodeString();
				compound2menuItemName[i]	=	in.decodeString();
			}
			compound2menuEnable		=	true;
		} break;
		case 19:{		
			// BookItems reads its own fields from the packet. Cases 19, 33, 49 and 57 differ only
			// in which field receives the result.
			composeBook = new BookItems(in);
			composeBookEnable = true;			
		}break;
		case 21: {
			checkisExist = in.decodeByte();
			// An item follows only when the exist byte is 1; any other value leaves checkItem as
			// it was.
			if(checkisExist==1){
				checkItem = ItemValue.read(in);
			}
			checkEnable = true;
		}break;
		case 23:{
			composeAssistant = new AssistantResponse(in);
			composeAssistantEnable = true ;
		}break;
		case 25: {
			composeDesc = in.decodeString();
			// The option is read from the packet header, not the body, after the description
			// string.
			composeOption = in.getOption();
			composeEnable = true;
		}break;
		case 33:
			attachMagicBook = new BookItems(in);
			attachMagicBookEnable = true;
			break;
		case 35:
			attachMagicAssistant = new AssistantResponse(in);
			attachMagicAssistantEnable = true;
			break;
		case 37: {
			attachMagicDesc = in.decodeString();
			attachMagicOption = in.getOption();
			attachMagicEnable = true;
		}break;
		case 39: {
			// The option is not stored. After a nonzero option the flag is still set, while the
			// count and arrays still hold the previous menu.
			if(in.getOption()==0){
				enhanceMenuItemsCount = in.decodeByte();
				enhanceMenuItemsCode = new String[enhanceMenuItemsCount];
				enhanceMenuItemsName = new String[enhanceMenuItemsCount];
				for(int i=0;i<enhanceMenuItemsCount;i++){
					enhanceMenuItemsCode[i] = in.decodeString();
					enhanceMenuItemsName[i] = in.decodeString();
				}
			}
			enhanceMenuEnable=true;
		}break;
		case 41: {
			enhanceDetailDesc = in.decodeString();
			enhanceDetailEnable = true;
		}break;
		case 49:
			enhanceBook = new BookItems(in);
			enhanceBookEnable = true;
			break;
		case 51:
			enhanceAssistant = new AssistantResponse(in);
			enhanceAssistantEnable = true;
			break;
		case 53:{
			enhanceOption = in.getOption();
			enhanceDesc = in.decodeString();
			// An item follows for options 0, 1 and 2. For any other option, itemok keeps its
			// earlier value.
			if(enhanceOption==0||enhanceOption==1||enhanceOption==2)
			{
				itemok = ItemValue.read(in);
			}
			enhanceEnable = true;
		}break;
		case 55:{
			cleanEnchaseDesc = in.decodeString();
			cleanEnchaseEnable = true;
		}break;
		case 57:{		
			injectBook = new BookItems(in);
			injectBookEnable = true;			
		}break;
		}
	}
	
	/**
	 * 打孔
	 */
	public void reqPunch(byte npcx, byte npcy, short itemkey) {
		Packet out = new Packet();
		out.setType(5120);// id
		// Four bytes: the npcx and npcy bytes, then the two-byte item key.
		out.setBody(new byte[4]);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(itemkey);// 装备物品key
		send(out);
	}

	/**
	 * 注入提醒
	 */
	public void reqInject(byte npcx, byte npcy, short id, short itemkey) {
		Packet out = new Packet();
		// Unlike reqPunch, no body is preset before the two bytes and two shorts are entered.
		out.setType(5122);// id
		out.enter(npcx);
		out.enter(npcy);
		out.enter(id);// 宝石ID
		out.enter(itemkey);// 装备物品key
		send(out);
	}

	/**
	 * 宝石拆卸
	 */
	public void reqBreak(short itemkey) {
		Packet w = new Packet();
		w.setType(5124); //type
		w.enter(itemkey); //itemkey
		send(w);
	}

	/**
	 * 宝石镶嵌
	 */
	public void reqEnchase(short itemkey, short stoneitemkey) {
		Packet out = new Packet();
		out.setType(5126); //id
		out.setBody(new byte[4]);
		out.enter(itemkey); //装备物品key
		out.enter(stoneitemkey); //宝石物品key
		send(out);
	}

	/**
	 * 装备合成一级菜单
	 */
	public void reqCompound1Menu(byte npcx, byte npcy) {
		Packet out = new Packet();
		out.setType( 5128 );//id
		out.setBody(new byte[2]);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}
	
	/**
	 * 装备合成二级菜单
	 */
	public void reqCompound2Menu(byte menukey) {
		Packet out = new Packet();
		out.setType(5136);//id
		out.enter(menukey);
		send(out);
	}
	
	/**
	 * 编号和说明书
	 */
	public void reqComposeBook(byte menukey,String itemCode)
	{
		// The item code is encoded with Encoder.getBytes, and the body is sized to those bytes
		// plus one byte for menukey.
		byte bytes[]=Encoder.getBytes(itemCode);
		Packet out=new Packet();
		out.setType(5138);
		out.setBody(new byte[bytes.length+1]);
		out.enter(menukey);
		out.enter(bytes);
		send(out);
	}
	
	/**
	 * 检查材料
	 */
	public void reqCheck(String itemCode)
	{
		byte bytes[] = Encoder.getBytes(itemCode);
		Packet out=new Packet();
		out.setType(5140);
		out.setBody(new byte[bytes.length]);
		out.enter(bytes);
		send(out);
	}
	
	/**
	 * 请求合成助手
	 */
	public void reqComposeAssistant(byte menukey, String itemCode, byte itemcount, ItemValue[] items)
	{
		Packet out = new Packet();
		out.setType(5142);
		out.enter(menukey);
		// Here the code is entered as a String directly, rather than through Encoder.getBytes as
		// in reqComposeBook.
		out.enter(itemCode);
		byte count=0;
		// Only slots 3, 4 and 5 of items are sent, so the array needs at least six entries. If
		// items[3] and items[5] are set and items[4] is null, the count is 2, followed by count
		// and key for slot 3, then for slot 5.
		for(int i = 0;i<3;i++)
		{
			if(items[i+3]!=null)
			{
				count++;
			}
		}
		out.enter(count);
		// Walks the slots in the same order as the counting loop, so the sent count always matches
		// the number of pairs.
		for(int i = 0;i<3;i++)
		{
			if(items[i+3]!=null)
			{
				out.enter(items[i+3].getCount());
				out.enter(items[i+3].getKey());
			}
		}
		send(out);
	}
	
	/**
	 * 开始合成
	 */
	public void reqCompose( byte menukey, String code, ItemValue[] items )
	{
		byte bytes[]=Encoder.getBytes(code);
		Packet out=new Packet();
		out.setType( 5144 );
		out.setBody(new byte[100]);
		out.enter(menukey);
		out.enter(bytes);
		// Same material layout as reqComposeAssistant, using slots 3 to 5.
		byte count=0;
		for(int i = 0;i<3;i++)
		{
			if(items[i+3]!=null)
			{
				count++;
			}
		}
		out.enter(count);
		for(int i = 0;i<3;i++)
		{
			if(items[i+3]!=null)
			{
				out.enter(items[i+3].getCount());
				out.enter(items[i+3].getKey());
			}
		}
		send( out );
	}
	
	/**
	 * 请求附魔说明书
	 */
	public void reqAttachMagicBook(short key)
	{
		Packet w = new Packet();
		w.setType(5152);
		w.enter(key);
		send(w);
	}
	
	/**
	 * 请求附魔助手
	 */
	public void reqAttachMagicAssistant(short key, byte itemsCount, ItemValue[] items){
		Packet p = new Packet();
		p.setType(5154);
		p.enter(key);
		byte count=0;
		// Materials come from slots 5, 6 and 7, so items needs at least eight entries.
		for(int i=0;i<3;i++){
			if(items[i+5]!=null)
				count++;
		}
		p.enter(count);
		for(int i=0;i<3;i++){
			if(items[i+5]!=null){
				p.enter(items[i+5].getCount());
				p.enter(items[i+5].getKey());
			}
		}
		send(p);
	}
	
	/**
	 * 请求附魔
	 */
	public void reqAttachMagic(byte npcx, byte npcy, ItemValue[] items){
		Packet w =new Packet();
		w.setType(5156);
		w.enter(npcx);
		w.enter(npcy);
		// Slots 0 and 1 must be non-null, because their keys are sent before the material count.
		w.enter(items[0].getKey());
		w.enter(items[1].getKey());
		byte tc=0;
		for(int i=0;i<3;i++){
			if(items[i+5]!=null)
				tc++;
		}
		w.enter(tc);
		for(int i=0;i<3;i++){
			if(items[i+5]!=null){
				w.enter(items[i+5].getCount());
				w.enter(items[i+5].getKey());
			}
		}
		send(w);
	}
	
	/**
	 * 请求强化菜单
	 */
	public void reqEnhanceMenu(byte npcx,byte npcy,short key){
		Packet w = new Packet();
		w.setType(5158);
		w.enter(npcx);
		w.enter(npcy);
		w.enter(key);
		send(w);
	}
	
	/**
	 * 请求强化详细说明
	 */
	public void reqEnhanceDetail( short key, String code )
	{
		Packet p = new Packet();
		p.setType(5160);
		p.enter(key);
		p.enter(code);
		send(p);
	}
	
	/**
	 * 请求强化助手书
	 */
	public void reqEnhanceBook( short key, String code ){
		Packet p = new Packet();
		p.setType(5168);
		p.enter(key);
		p.enter(code);
		send(p);
	}
	
	/**
	 * 请求强化
	 */
	public void reqEnhance( short key, String code, ItemValue[] items ){
		Packet p = new Packet();
		p.setType(5172);
		p.enter(key);
		p.enter(code);
		byte tc=0;
		// Enhance materials use slots 4, 5 and 6, so items needs at least seven entries.
		for(int i=0;i<3;i++){
			if(items[i+4]!=null)
				tc++;
		}
		p.enter(tc);
		for(int i=0;i<3;i++){
			if(items[i+4]!=null){
				p.enter(items[i+4].getCount());
				p.enter(items[i+4].getKey());
			}
		}
		send(p);
	}
	
	/**
	 * 请求强化助手
	 */
	public void reqEnhanceAssistant( short key, String code, byte itemsCount, ItemValue[] items ){
		Packet p = new Packet();
		p.setType(5170);
		p.enter(key);
		p.enter(code);
		byte tc=0;
		// Same slots and layout as reqEnhance; only the packet type differs.
		for(int i=0;i<3;i++){
			if(items[i+4]!=null)
				tc++;
		}
		p.enter(tc);
		for(int i=0;i<3;i++){
			if(items[i+4]!=null){
				p.enter(items[i+4].getCount());
				p.enter(items[i+4].getKey());
			}
		}
		send(p);
	}
	
	/**
	 * 宝石洗除
	 */
	public void reqCleanEnchase( short key )
	{
		Packet p=new Packet();
		p.setType(5174);
		p.enter(key);
		send(p);
	}
	
	/**
	 * 请求注入说明书
	 */
	public void reqInjectBook(short itemindex)
	{
		Packet out=new Packet();
		out.setType(5176);
		out.enter(itemindex);
		send(out);
	}
	
	/**
	 * Resets to null or zero the punch, inject, break and enchase results, both compound menus,
	 * the compose book, the check result, the compose assistant and the attach-magic book. It
	 * leaves untouched every Enable flag, every option byte, and the attach-magic assistant and
	 * description, the enhance fields, cleanEnchaseDesc and injectBook.
	 */
	public void clean(){
		punchDesc = null;
		punchItem = null;
		injectDesc = null;
		injectItem = null;
		breakDesc = null;
		enchaseDesc = null;
		enchaseItem = null;
		compound1menuCount = 0;
		compound1menuID = null;
		compound1menuName = null;
		compound2menuCount = 0;
		compound2menuItemCode = null;
		compound2menuItemName = null;
		composeBook = null;
		checkisExist = 0;
		checkItem = null;
		composeAssistant = null;	
		attachMagicBook = null;
	}
	
	
}
