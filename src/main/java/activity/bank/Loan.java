/*
 * Runs one bank screen in one of three modes: taking a loan, repaying it, or depositing gold.
 * setFlag picks the mode, and init then sends the matching request to the BankHandler and sets
 * flag to 100, the waiting state. doing polls the handler's one-shot enable flags, copies the
 * server data into fields and moves flag to 101 (main form), 103 (tip over the form) or 104
 * (confirm query). keyPressed and paint branch first on flag and then on bigFlag. choice says
 * which form row takes the keys, and selectIndex1/selectIndex2 pick config entries that getLoan
 * and getDeposit turn into the displayed values.
 */
package activity.bank;

import activity.Activity;

import common.Consts;
import common.Keys;

import control.AnimiArrow;
import control.KeyResult;
import control.MessageBox;
import control.ScrollText;
import control.input.NumInput;

import data.bank.DepositConfigs;
import data.bank.LoanConfigs;
import data.bank.LoanRecord;

import game.GameController;
import game.RoleContainer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.BankHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class Loan extends Activity {

	/**
	 * Values for bigFlag; init, doing, keyPressed and paint all branch on them.
	 */
	public static final byte FLAG_DAIKUAN = 0;// 贷款
	public static final byte FLAG_HUANDAI = 1;// 还贷
	public static final byte FLAG_CUNKUAN = 2;// 存款
	private CaptionBack caption;
	private LoanConfigs loanConfigs;
	/**
	 * Loan amounts from loanConfigs; selectIndex1 indexes this array and the chosen amount is the
	 * key passed to getConfigs.
	 */
	private int[] moneyType;
	/**
	 * Copied from the selected loan config by getLoan and only drawn, never edited directly.
	 */
	private short loanDays;
	private int loanMoney;
	private int loanReturnMoney;
	private int loanBigBao;
	/**
	 * depositMoney mirrors the NumInput value, and depositRate is in hundredths of a percent
	 * (paint divides it by 100 before printing "%").
	 */
	private int depositMoney;
	private int depositDays;
	private int depositRate;
	private DepositConfigs depositConfigs;
	private LoanRecord loanRecord;
	/**
	 * Focused row: 0 is the first row (loan amount, gold repayment, deposit amount) and 1 is the
	 * second (loan term, yuanbao repayment, deposit term).
	 */
	private byte choice;
	private Image image;
	/**
	 * Static, so it is measured once with Util.MyFont when the class loads; the 20 px pads the
	 * label before its value frame.
	 */
	private static int labelWidth = Util.MyFont.stringWidth("贷款金额:") + 20;
	private byte bigFlag; // 当前一级选项
	/**
	 * Screen state: 100 waits for a server reply, 101 shows the form, 103 shows a tip over it, 104
	 * shows a confirm query.
	 */
	private byte flag;
	private NumInput numInput;

	/**
	 * Right edge for right-aligned values and the point the selection arrows reach.
	 */
	private static int valueColumnX = labelWidth + 50;
	/**
	 * selectIndex1 picks the loan amount; selectIndex2 picks the term for that amount, or the
	 * deposit config in deposit mode.
	 */
	private int selectIndex1 = 0;
	private int selectIndex2 = 0;

	private BankHandler handler;
	/**
	 * True until the user sends a request; while waiting, paint then draws only the waiting
	 * indicator because no form data has arrived yet.
	 */
	private boolean isFirst;

	/**
	 * Must be called before init, because init chooses the layout and request from bigFlag.
	 */
	public void setFlag(byte flag) {
		this.bigFlag = flag;
	}

	@Override
	public void init() {
		GameController.getInstance().setPause(true);
		handler = ConnPool.getBankHandler();
		caption = new CaptionBack();
		// The image is loaded once and kept across later init calls.
		if (image == null) {
			image = ImagesUtil.createImageOfUI("recharge");
		}
		// Repay mode shows five info rows, so its scroll text starts at fontHeight * 5 + 65
		// instead of * 4; with a 12 px font that is 125 rather than 113.
		if (bigFlag == FLAG_DAIKUAN) {
			StringBuffer sb = new StringBuffer();
			sb.append("贷款利息将随着市场行情动态调节，请注意及时归还，否则抵押元宝将被系统回收以抵消所贷金币。");
			ScrollText.getInstance1().scrollVInit(sb.toString(),
					32,
					Util.fontHeight * 4 + 65,
					Consts.SCREEN_W - 62,
					Consts.SCREEN_H - (Util.fontHeight * 4 + 65) - 50);
			StringBuffer sb2 = new StringBuffer();
			sb2.append(Consts.COLOR_STRING_LEFTSOFT).append("确认;");
			sb2.append(Consts.COLOR_STRING_RIGHTSOFT + "退出");
			UIUtil.initPressScroll(sb2.toString());
		} else if (bigFlag == FLAG_HUANDAI) {
			StringBuffer sb = new StringBuffer();
			sb.append("贷款利息将随着市场行情动态调节，请注意及时归还，否则抵押元宝将被系统回收以抵消所贷金币。");
			ScrollText.getInstance1().scrollVInit(sb.toString(),
					32,
					Util.fontHeight * 5 + 65,
					Consts.SCREEN_W - 62,
					Consts.SCREEN_H - (Util.fontHeight * 5 + 65) - 50);
			StringBuffer sb2 = new StringBuffer();
			sb2.append(Consts.COLOR_STRING_LEFTSOFT).append("确认;");
			sb2.append(Consts.COLOR_STRING_RIGHTSOFT + "退出");
			UIUtil.initPressScroll(sb2.toString());
		} else if (bigFlag == FLAG_CUNKUAN) {
			// Deposit amounts are typed in, limited to 0..1000000 by NumInput.
			numInput = new NumInput();
			numInput.init(0, 1000000);
			StringBuffer sb = new StringBuffer();
			sb.append("存款利息将随着市场行情动态调节，存款期满自动计算利息，存款到期不再计算利息，请注意重新存取。");
			ScrollText.getInstance1().scrollVInit(sb.toString(),
					32,
					Util.fontHeight * 4 + 65,
					Consts.SCREEN_W - 62,
					Consts.SCREEN_H - (Util.fontHeight * 4 + 65) - 50);
			StringBuffer sb2 = new StringBuffer();
			sb2.append(Consts.COLOR_STRING_LEFTSOFT).append("确认;");
			// Deposit mode adds hints for clearing (#) and backspace (left) to the confirm and
			// exit ones.
			sb2.append(Consts.COLOR_STRING_POUND).append("更正;");
			sb2.append(Consts.COLOR_STRING_LEFT).append("退格;");
			sb2.append(Consts.COLOR_STRING_RIGHTSOFT + "退出");
			UIUtil.initPressScroll(sb2.toString());
		}

		// The reply arrives later and is handled in doing while flag is 100.
		if (bigFlag == FLAG_DAIKUAN) {
			handler.reqLoanConfig();
		} else if (bigFlag == FLAG_HUANDAI) {
			handler.reqLoanRecord();
		} else if (bigFlag == FLAG_CUNKUAN) {
			handler.reqDepositConfig();
		}
		flag = 100;
		isFirst = true;
	}

	@Override
	public void doing() {
		// Each enable flag is cleared before its data is used, so each reply is handled only once.
		if (flag == 100) {
			if (bigFlag == FLAG_DAIKUAN) {
				if (handler.loanConfigEnable) {
					handler.loanConfigEnable = false;
					loanConfigs = handler.loanConfigs;
					moneyType = loanConfigs.getMoneyType();
					// Fills the form from the current selectIndex1/selectIndex2 before flag 101
					// lets it be drawn.
					getLoan();
					flag = 101;
				} else if (handler.loanGetEnable) {
					handler.loanGetEnable = false;
					MessageBox.getTip().initTip(handler.loanGetTip);
					flag = 103;
				}
			} else if (bigFlag == FLAG_HUANDAI) {
				if (handler.loanRecordEnable) {
					handler.loanRecordEnable = false;
					loanRecord = handler.loanRecord;
					// No loan: the tip is drawn full screen via isTip, and the next accepted key
					// closes the activity.
					if (loanRecord.hasRecord == 0) {
						MessageBox.getTip().initTip("你在本行没有贷款，无须还贷。");
						isTip = true;
						flag = 101;
					} else {
						loanRecord.getTime();
						flag = 101;
					}
				} else if (handler.loanRepayEnable) {
					handler.loanRepayEnable = false;
					// Option 0 ends in a closing full-screen tip; any other option shows the tip
					// and then returns to the form.
					if (handler.loanRepayOption == 0) {
						MessageBox.getTip().initTip(handler.loanRepayTip);
						isTip = true;
						flag = 101;
					} else {
						MessageBox.getTip().initTip(handler.loanRepayTip);
						flag = 103;
					}
				}
			} else if (bigFlag == FLAG_CUNKUAN) {
				if (handler.depositConfigsEnable) {
					handler.depositConfigsEnable = false;
					depositConfigs = handler.depositConfigs;
					getDeposit();
					flag = 101;
				} else if (handler.depositPutEnable) {
					handler.depositPutEnable = false;
					MessageBox.getTip().initTip(handler.depositPutTip);
					flag = 103;
				}
			}
		} else if (flag == 101) {
			// In repay mode getTime is called on every tick while the form is shown.
			if (bigFlag == FLAG_HUANDAI) {
				loanRecord.getTime();
			}
		}
	}

	@Override
	public void keyPressed(int key) {
		if (flag == 101) {
			// MessageBox returns non-null once the tip accepts a key, and that closes the whole
			// activity.
			if (isTip) {
				KeyResult kr = MessageBox.getTip().keyPressed(key);
				if (kr != null) {
					destroy();
				}
			} else {
				if (bigFlag == FLAG_DAIKUAN) {
					keyPressedDaiKuan(key);
				} else if (bigFlag == FLAG_HUANDAI) {
					keyPressedHuanDai(key);
				} else if (bigFlag == FLAG_CUNKUAN) {
					keyPressedCunKuan(key);
				}
			}
		} else if (flag == 104) {
			// Only repay mode reaches 104; button 0 sends type 1 for gold (choice 0) or 2 for
			// yuanbao (choice 1), and button 1 returns to the form.
			if (bigFlag == FLAG_HUANDAI) {
				KeyResult kr = MessageBox.getQuery().keyPressed(key);
				if (kr.button == 0) {
					if (choice == 0) {
						handler.reqLoanRepay((byte) 1);
					} else {
						handler.reqLoanRepay((byte) 2);
					}
					flag = 100;
					isFirst = false;
				} else if (kr.button == 1) {
					flag = 101;
				}
			}
		} else if (flag == 103) {
			KeyResult kr = MessageBox.getTip().keyPressed(key);
			if (kr != null) {
				flag = 101;
			}
		}
	}

	/**
	 * Set only for tips that should close the activity on dismissal; it is never reset, because
	 * those paths end in destroy.
	 */
	private boolean isTip; // 当前是不是信息提示框

	public void keyPressedDaiKuan(int key) {
		if (key == 22) {
			destroy();
		} else if (key == 21) {
			// Sends the itemId of the selected term for the selected amount, then waits at 100
			// with the form still drawn behind the indicator.
			handler.reqLoanGet(loanConfigs.getConfigs(loanMoney)[selectIndex2].itemId);
			flag = 100;
			isFirst = false;
		} else if (choice == 0) {
			if (key == 1) {
				// Focus moves to the term row only when this amount has two or more terms to
				// choose from.
				if (loanConfigs.getConfigs(loanMoney).length >= 2) {
					choice = 1;
				}
			} else if (key == 0) {
				// Amounts wrap around: with 3 amounts, stepping back from index 0 gives -1, which
				// becomes 2. The term index resets to 0 because the new amount may have fewer
				// terms.
				selectIndex1--;
				selectIndex2 = 0;
				int max = moneyType.length - 1;
				if (selectIndex1 < 0) {
					selectIndex1 = max;
				}
				getLoan();
			} else if (key == 2) {
				selectIndex1++;
				selectIndex2 = 0;
				int max = moneyType.length - 1;
				if (selectIndex1 > max) {
					selectIndex1 = 0;
				}
				getLoan();
			}
		} else if (choice == 1) {
			if (key == 3) {
				choice = 0;
			} else if (key == 0) {
				// Terms wrap within the current amount's configs, and getLoan then refreshes days,
				// repayment and collateral.
				selectIndex2--;
				int max = loanConfigs.getConfigs(loanMoney).length - 1;
				if (selectIndex2 < 0) {
					selectIndex2 = max;
				}
				getLoan();
			} else if (key == 2) {
				selectIndex2++;
				int max = loanConfigs.getConfigs(loanMoney).length - 1;
				if (selectIndex2 > max) {
					selectIndex2 = 0;
				}
				getLoan();
			}
		}
	}

	public void keyPressedHuanDai(int key) {
		if (choice == 0) {
			if (key == 22) {
				destroy();
			} else if (key == 1 || key == 2) {
				choice = 1;
			} else if (key == 5 || key == 21) {
				// An expired or missing loan shows a closing full-screen tip instead of a query.
				if (loanRecord.isTimeOut) {
					MessageBox.getTip().initTip("你在本行没有贷款或者贷款已过期，无须还贷。");
					isTip = true;
				} else if (RoleContainer.getIns().getHero().getJinbi() < loanRecord.returnMoney * 10000) {
					MessageBox.getTip().initTip("你的身上没有这么多钱，无法还贷，你可以选择【元宝还贷】进行还款。");
					// Without enough gold, focus jumps to the yuanbao option and a tip over the
					// form explains why.
					choice = 1;
					flag = 103;
				} else {
					MessageBox.getQuery().initQuery("确认立即还贷？本次操作将扣除对应金币。");
					flag = 104;
				}
			}
		} else if (choice == 1) {
			if (key == 22) {
				destroy();
			} else if (key == 3 || key == 0) {
				choice = 0;
			} else if (key == 5 || key == 21) {
				if (loanRecord.isTimeOut) {
					MessageBox.getTip().initTip("你在本行没有贷款或者贷款已过期，无须还贷。");
					isTip = true;
				} else {
					MessageBox.getQuery().initQuery("确认立即还贷？本次操作将扣除抵押的元宝抵消贷款。");
					flag = 104;
				}
			}
		}
	}

	public void keyPressedCunKuan(int key) {
		if (key == 22) {
			destroy();
		} else if (key == 21) {
			// Zero is refused locally; NumInput's lower bound allows it.
			if (depositMoney == 0) {
				MessageBox.getTip().initTip("您输入的金币数量有误。");
				flag = 103;
			} else {
				// After sending, the input is zeroed and getDeposit copies that 0 back into
				// depositMoney before the waiting state.
				handler.reqDepositPut(depositMoney, (short) depositDays);
				numInput.setInputNum(0);
				getDeposit();
				flag = 100;
				isFirst = false;
			}
		} else if (choice == 0) {
			if (key == 22) {
				destroy();
			} else if (key == 1 && Keys.getKeySuper() != 15) {
				choice = 1;
			} else if (key == 12) {
				// Key 12 clears the whole amount.
				numInput.setInputNum(0);
			} else if (key == 0 && Keys.getKeySuper() != 11) {
				// Backspace drops the last digit by integer division, e.g. 1234 becomes 123,
				// unless getKeySuper reports 11.
				numInput.setInputNum(numInput.getInputNum() / 10);
			} else {
				numInput.keyPressed2(key);
			}
			// Runs after every key on this row so depositMoney always follows the input.
			getDeposit();
		} else if (choice == 1) {
			if (key == 3) {
				choice = 0;
			} else if (key == 0) {
				// Deposit terms wrap across all deposit configs, and getDeposit reloads the days
				// and rate.
				selectIndex2--;
				int max = depositConfigs.configs.length - 1;
				if (selectIndex2 < 0) {
					selectIndex2 = max;
				}
				getDeposit();
			} else if (key == 2) {
				selectIndex2++;
				int max = depositConfigs.configs.length - 1;
				if (selectIndex2 > max) {
					selectIndex2 = 0;
				}
				getDeposit();
			}
		}

	}

	@Override
	public void paint(Graphics g) {
		// While a request is pending after the first load, the form stays visible under the
		// waiting indicator.
		if (flag == 100) {
			if (isFirst) {
				UIUtil.drawNetWaiting(g);
			} else {
				paintMain(g);
				UIUtil.drawNetWaiting(g);
			}
		} else if (flag == 101) {
			// Closing tips replace the form entirely; other states layer their box over paintMain.
			if (isTip) {
				MessageBox.getTip().draw(g);
			} else {
				paintMain(g);
			}
		} else if (flag == 104) {
			paintMain(g);
			MessageBox.getQuery().draw(g);
		} else if (flag == 103) {
			paintMain(g);
			MessageBox.getTip().draw(g);
		}

	}

	/**
	 * Draws the shared caption, panel box and key-hint scroll, then the form of the current mode.
	 */
	public void paintMain(Graphics g) {
		caption.draw(g);
		UIUtil.drawSmallBox(g, 13, 42, Consts.RECT_GAME.w - 26,
				Consts.RECT_GAME.h - 80, 2305320,
				255);
		UIUtil.drawPressScroll(g);
		if (bigFlag == FLAG_DAIKUAN) {
			paintDaiKuan(g);
		} else if (bigFlag == FLAG_HUANDAI) {
			paintHuanDai(g);
		} else if (bigFlag == FLAG_CUNKUAN) {
			paintCunKuan(g);
		}

	}

	public void paintDaiKuan(Graphics g) {
		int x = 31;
		int y = 50;
		// A 48x12 region of the shared image is drawn as the title; the source x (0, 49, 97)
		// differs per mode.
		HighGraphics.drawImage(g, image, (Consts.SCREEN_W - 48) / 2, 18, 0,
				127, 48, 12);
		HighGraphics.drawString(g, "贷款金额:", x, y, 16777215);
		// The focused row gets the brighter frame and the selection arrows; the other row gets the
		// dimmer frame.
		if (choice == 0) { // 选择贷款类别
			ImagesUtil.drawSkillFrame(g, x + labelWidth, y, 50,
					Util.fontHeight, 6311019);
			AnimiArrow.getInstance().drawArrows(g, labelWidth + x,
					Util.fontHeight / 2 + y, valueColumnX + x);
		} else {
			ImagesUtil.drawSkillFrame(g, x + labelWidth, y, 50,
					Util.fontHeight, 3285309);
		}

		// Values are right-aligned so they end just left of the unit icon at valueColumnX + x +
		// 15.
		UIUtil.drawShuziRight(g, 0, loanMoney, valueColumnX + x - 5,
				Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, valueColumnX + x + 15,
				Util.fontHeight / 2 + y - 5, 0); // 金币
		y = y + Util.fontHeight + 2;

		HighGraphics.drawString(g, "贷款期限:", x, y, 16777215);
		if (choice == 1) {
			ImagesUtil.drawSkillFrame(g, x + labelWidth, y, 50,
					Util.fontHeight, 6311019);
			AnimiArrow.getInstance().drawArrows(g, labelWidth + x,
					Util.fontHeight / 2 + y, valueColumnX + x);
		} else {
			ImagesUtil.drawSkillFrame(g, x + labelWidth, y, 50,
					Util.fontHeight, 3285309);
		}

		UIUtil.drawShuziRight(g, 0, loanDays, valueColumnX + x - 5,
				Util.fontHeight / 2 + y - 4);
		HighGraphics.drawString(g, "天", valueColumnX + x + 15, y,
				16777215);

		y = y + Util.fontHeight + 2;

		// Repayment and collateral share one row, with the collateral column starting after the
		// repayment value.
		HighGraphics.drawString(g, "到期还款:", x, y, 16776960);
		UIUtil.drawShuziRight(g, 0, loanReturnMoney, labelWidth + x + 20, Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth + x + 25, Util.fontHeight / 2 + y - 5, 0); // 金币

		HighGraphics.drawString(g, "需要抵押:", labelWidth + x + 40, y, 16776960);
		UIUtil.drawShuziRight(g, 0, loanBigBao, labelWidth * 2 + x + 60, Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth * 2 + x + 65, Util.fontHeight / 2 + y - 5, 4); // 元宝

		y = y + Util.fontHeight + 2;
		HighGraphics.drawString(g, "目前持有:", x, y, 65535);
		// Current yuanbao and jinquan are read from the hero on every frame rather than cached.
		int yuanbao = RoleContainer.getIns().getHero().getYuanbao();
		UIUtil.drawShuziRight(g, 0, yuanbao, labelWidth + x + 20,
				Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth + x + 25,
				Util.fontHeight / 2 + y - 5, 4); // 元宝

		int jinquan = RoleContainer.getIns().getHero().getJinquan();
		UIUtil.drawShuziRight(g, 0, jinquan, labelWidth + x + 80,
				Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth + x + 85,
				Util.fontHeight / 2 + y - 5, 3); // 金券

		y = y + Util.fontHeight + 2;
		// The clip is reset to the full screen so the divider and scroll text are not cut off by
		// any clip left by earlier calls.
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0x999999);
		g.fillRect(x, y, Consts.RECT_GAME.w - 62, 1);
		ScrollText.getInstance1().drawScroll(g);
	}

	public void paintHuanDai(Graphics g) {
		int x = 31;
		int y = 50;
		HighGraphics.drawImage(g, image, (Consts.SCREEN_W - 48) / 2, 18, 49,127, 48, 12);
		HighGraphics.drawString(g, "贷款数额:", x, y, 16777215);
		UIUtil.drawShuziRight(g, 0, loanRecord.money, labelWidth + x + 20, Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth + x + 25, Util.fontHeight / 2 + y - 5, 0); // 金币
		y = y + Util.fontHeight + 2;

		HighGraphics.drawString(g, "还款剩余:", x, y, 16777215);
		// Remaining time is shown as separate day, hour and minute fields of the loan record.
		UIUtil.drawShuziRight(g, 0, loanRecord.day, labelWidth + x - 2, Util.fontHeight / 2 + y - 4);
		HighGraphics.drawString(g, "天", labelWidth + x, y,16777215);
		UIUtil.drawShuziRight(g, 0, loanRecord.hour, labelWidth + x + 32,Util.fontHeight / 2 + y - 4);
		HighGraphics.drawString(g, "时", labelWidth + x + 34, y,16777215);
		UIUtil.drawShuziRight(g, 0, loanRecord.minute, labelWidth + x + 66,Util.fontHeight / 2 + y - 4);
		HighGraphics.drawString(g, "分", labelWidth + x + 68, y,16777215);
		y = y + Util.fontHeight + 2;

		HighGraphics.drawString(g, "还款总额:", x, y, 16776960);
		UIUtil.drawShuziRight(g, 0, loanRecord.returnMoney, labelWidth + x + 20, Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth + x + 25, Util.fontHeight / 2 + y - 5, 0); // 金币

		HighGraphics.drawString(g, "已经抵押:", labelWidth + x + 40, y, 16776960);
		UIUtil.drawShuziRight(g, 0, loanRecord.bigbao, labelWidth * 2 + x + 60, Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth * 2+ x + 65, Util.fontHeight / 2 + y - 5, 4); // 元宝

		y = y + Util.fontHeight + 2;
		HighGraphics.drawString(g, "目前持有:", x, y,65535);
		int money = RoleContainer.getIns().getHero().getJinbi();
		// Splits the smallest-unit total: 1234567 gives 123 gold and 45 silver; only gold and
		// silver are drawn.
		int jinbi = money / 10000;
		int yinbi = money / 100 % 100;
		int i = money % 100;
		UIUtil.drawShuziRight(g, 0, jinbi, labelWidth + x + 20,Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth + x + 25,Util.fontHeight / 2 + y - 5, 0); // 金币

		UIUtil.drawShuziRight(g, 0, yinbi, labelWidth + x + 50,Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth + x + 55, Util.fontHeight / 2 + y - 5, 1); // 银币
		y = y + Util.fontHeight + 2;

		// Two option buttons; the one matching choice gets the bright frame, 0 for gold and 1 for
		// yuanbao.
		if (choice == 0) { // 选择元宝或者金币
			ImagesUtil.drawSkillFrame(g, Consts.SCREEN_W / 2 - 60, y, 56, 20,
					6311019);
		} else {
			ImagesUtil.drawSkillFrame(g, Consts.SCREEN_W / 2 - 60, y, 56, 20,
					3285309);
		}
		HighGraphics.drawImage(g, image, Consts.SCREEN_W / 2 - 56, y + 4, 98,
				140, 48, 12);

		if (choice == 1) {
			ImagesUtil.drawSkillFrame(g, Consts.SCREEN_W / 2 + 4, y, 56, 20,
					6311019);
		} else {
			ImagesUtil.drawSkillFrame(g, Consts.SCREEN_W / 2 + 4, y, 56, 20,
					3285309);
		}
		HighGraphics.drawImage(g, image, Consts.SCREEN_W / 2 + 8, y + 4, 49,
				152, 48, 12);

		y = y + 22;
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0x999999);
		g.fillRect(x, y, Consts.RECT_GAME.w - 62, 1);
		ScrollText.getInstance1().drawScroll(g);
	}

	public void paintCunKuan(Graphics g) {
		int x = 31;
		int y = 50;
		HighGraphics.drawImage(g, image, (Consts.SCREEN_W - 48) / 2, 18, 97,
				127, 48, 12);
		HighGraphics.drawString(g, "目前持有:", x, y, 65535);
		int money = RoleContainer.getIns().getHero().getJinbi();
		int jinbi = money / 10000;
		int yinbi = money / 100 % 100;
		int i = money % 100;
		UIUtil.drawShuziRight(g, 0, jinbi, labelWidth + x + 20,
				Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth + x + 25,
				Util.fontHeight / 2 + y - 5, 0); // 金币

		UIUtil.drawShuziRight(g, 0, yinbi, labelWidth + x + 50,
				Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth + x + 55,
				Util.fontHeight / 2 + y - 5, 1); // 银币
		y = y + Util.fontHeight + 2;

		HighGraphics.drawString(g, "你将存入:", x, y, 16777215);
		if (choice == 0) { // 输入存款金额
			ImagesUtil.drawSkillFrame(g, x + labelWidth, y, 50,
					Util.fontHeight, 6311019);
		} else {
			ImagesUtil.drawSkillFrame(g, x + labelWidth, y, 50,
					Util.fontHeight, 3285309);
		}

		UIUtil.drawShuziRight(g, 0, depositMoney, valueColumnX + x - 5,
				Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, valueColumnX + x + 15,
				Util.fontHeight / 2 + y - 5, 0); // 金币
		y = y + Util.fontHeight + 2;
		HighGraphics.drawString(g, "存款周期:", x, y, 16777215);
		if (choice == 1) {
			ImagesUtil.drawSkillFrame(g, x + labelWidth, y, 50,
					Util.fontHeight, 6311019);
			AnimiArrow.getInstance().drawArrows(g, labelWidth + x,
					Util.fontHeight / 2 + y, valueColumnX + x);
		} else {
			ImagesUtil.drawSkillFrame(g, x + labelWidth, y, 50,
					Util.fontHeight, 3285309);
		}

		UIUtil.drawShuziRight(g, 0, depositDays, valueColumnX + x - 5,
				Util.fontHeight / 2 + y - 4);
		HighGraphics.drawString(g, "天", valueColumnX + x + 15, y,
				16777215);
		HighGraphics.drawString(g, "利率:", valueColumnX + x + 40, y,
				16776960);
		// A rate of 250 is shown as 2.5%.
		HighGraphics.drawString(g, depositRate / (float) 100 + "%",
				labelWidth / 2 + x + valueColumnX + 40, y,
				16776960);
		y = y + Util.fontHeight + 2;

		HighGraphics.drawString(g, "到期可取:", x, y, 65535);
		// Scales by 100*100 to stay in the smallest unit: 1000 gold at rate 250 gives 1000 * 10250
		// = 10250000, drawn as 1025 gold and 0 silver.
		money = depositMoney * (depositRate + 10000);// 扩大100*100倍
		jinbi = money / 10000;
		yinbi = money / 100 % 100;
		i = money % 100;
		UIUtil.drawShuziRight(g, 0, jinbi, labelWidth + x + 20,
				Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth + x + 25,
				Util.fontHeight / 2 + y - 5, 0); // 金币

		UIUtil.drawShuziRight(g, 0, yinbi, labelWidth + x + 50,
				Util.fontHeight / 2 + y - 4);
		ImagesUtil.getAnimiJinbi().drawModule(g, labelWidth + x + 55,
				Util.fontHeight / 2 + y - 5, 1); // 银币

		y = y + Util.fontHeight + 2;

		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0x999999);
		g.fillRect(x, y, Consts.RECT_GAME.w - 62, 1);
		ScrollText.getInstance1().drawScroll(g);
	}

	/**
	 * selectIndex2 must be valid for the current amount's configs, which is why changing the
	 * amount resets it to 0.
	 */
	public void getLoan() {
		loanMoney = moneyType[selectIndex1];
		loanDays = loanConfigs.getConfigs(loanMoney)[selectIndex2].days;
		loanReturnMoney = loanConfigs.getConfigs(loanMoney)[selectIndex2].reutrnMoney;
		loanBigBao = loanConfigs.getConfigs(loanMoney)[selectIndex2].bigbao;
	}

	/**
	 * Reads the typed amount and the selected deposit config; depositConfigs must already be
	 * loaded, so this runs only after the config reply.
	 */
	public void getDeposit() {
		depositMoney = numInput.getInputNum();
		depositDays = depositConfigs.configs[selectIndex2].days;
		depositRate = depositConfigs.configs[selectIndex2].rate;
	}

}
