/*
 * Base for the pay page of a single channel. On create it reads the current page id from the
 * navigator, looks up the channel info and payment implementation for that id, and keeps a clone
 * of the shared order. setupViews fills the nav bar, sum, product name, unit, account, hotline and
 * instruction link from that state. A tap on the pay button disables the button and calls
 * submitPay. submitPay copies the shown product name into the order, applies the 2.5 s throttle,
 * and hands the order to the payment implementation. Its callback sends every page it produces
 * through the navigator's pushResultFragment.
 */
package cn.m4399.recharge.ui.fragment.abs;

import app.core.channel.BasePayment;
import app.pay.registry.PayImplRegistry;
import app.core.pay.PayTypeRegistry;
import app.core.pay.RechargeConfig;

import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.model.PayItem;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.PriceRate;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.ui.widget.TimedEnabledButton;
import cn.m4399.recharge.utils.common.StringUtils;

public abstract class TypeFragment extends BaseFragment {

    /**
     * The channel's page id, read from the navigator in initData.
     */
    protected int pageId;
    protected PayItem payType;
    /**
     * Payment implementation for this page id; when it is null, submitPay only updates the product
     * name.
     */
    protected BasePayment payProcessor;
    /**
     * Purchase unit of the channel, refreshed by showUnit.
     */
    protected String unit;

    protected TextView sumView;
    protected TextView productNameView;
    /**
     * Pay button bound in bindClicks; null when the layout has no "goto_pay" view.
     */
    protected TimedEnabledButton payButton;

    /**
     * Binds the sum and product name views
     */
    private void bindTextViews() {
        // rootView must already be set; missing views stay null and the show methods skip them.
        sumView = (TextView) super.rootView.findViewById(getViewId("sum"));
        productNameView = (TextView) super.rootView
                .findViewById(getViewId("product_name"));
    }

    @Override
    protected void bindClicks() {
        super.bindClicks();

        // 切换支付通道
        LinearLayout otherPay = (LinearLayout) findView("other_type");
        if (otherPay != null) {
            otherPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts like the back key, returning to the page recorded on the back stack.
                    getActivity().onBackPressed();
                }
            });
        }

        // 支付
        payButton = (TimedEnabledButton) findView("goto_pay");
        if (payButton != null) {
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled before the payment starts, and nothing in this class
                    // enables it again.
                    v.setEnabled(false);
                    submitPay();
                }
            });
        }

        // 使用说明
        TextView instruction = (TextView) findView("sdk_instruction");
        if (instruction != null) {
            instruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The channel's intro becomes the dialog body and its short instruction title
                    // becomes the dialog title.
                    PayType info = payType.info;
                    String message = info.intro;
                    showInstruction(info.insTitleShort, message);
                }
            });
        }
    }

    @Override
    protected void initData() {
        // The host sets currentPage right after committing the transaction and before this
        // fragment is created, so this reads the page that created it.
        this.pageId = getPage();
        this.payType = PayTypeRegistry.getById(pageId);
        this.payProcessor = PayImplRegistry.createPayImpl(getActivity(),
                pageId);
        this.unit = this.payType.info.unit;
        // Edits to this clone, such as the product name in submitPay, are made to the clone rather
        // than to the shared singleton.
        this.order = PayOrder.getInstance().clone();
    }

    protected void setupViews() {
        setupNavBar();
        bindTextViews();
        showSum();
        showProductName();
        showUnit();
        showAccount();
        showHotline();
        showInstruction();
    }

    protected void setupNavBar() {
        // Cast and used without a null check, so layouts that call this must contain a "nav" view.
        navBar = (RechargeNavBarView) this.findView("nav");
        navBar.setLeftText(payType.info.title);
        navBar.setHelpVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {
            @Override
            public void onLeftClick() {
                getActivity().onBackPressed();
            }

            @Override
            public void onRightClick() {
            }
        });
    }

    protected void showSum() {
        if (sumView != null) {
            sumView.setText(order.getSumText());
        }
    }

    protected void showSumText(String sum) {
        if (sumView != null) {
            sumView.setText(sum);
        }
    }

    protected void showProductName() {
        if (productNameView == null) {
            return;
        }
        // Currency rate and name used to turn counts into display amounts.
        PriceRate rate = RechargeConfig.getInstance().getCurrency();
        // 当游戏传有商品名称，则显示游戏传来的商品名称
        // 游戏没传（商品名称字段为空）时候则商品名称默认显示商品金额
        String productName;
        if (hasPayInfo()) {
            productName = order.getProductName();
        } else {
            // Count times rate, followed by the currency name. Example: count 6 and rate 10 give 60
            // followed by the currency name.
            productName = order.getCount() * rate.getRate() + rate.getCurrencyName();
        }

        // 分档赠送时，要额外显示赠送的金额
        if (order.getRate() != null) {
            // For a rate of type 3 with a bonus, the bonus times the rate is appended in orange.
            // Example: bonus 2 and rate 10 append +20 and the currency name.
            if (order.getRate().getType() == 3) {
                if (order.getBonus() != null) {
                    String bonus = order.getBonus().getBonusValue()
                            * rate.getRate() + rate.getCurrencyName();
                    // 追加显示赠送的金额
                    productName += "+<font color='#fe9515'>" + bonus + "</font>";
                }
            }
        }
        // Parsed as HTML so the font tag shows as colour rather than text.
        productNameView.setText(Html.fromHtml(productName));
    }

    protected void showProductNameWithCount(String monthCount) {
        // Parsed before the view check, so a non-numeric string throws even when there is no
        // product name view.
        int count = Integer.parseInt(monthCount);
        if (productNameView == null) {
            return;
        }
        // A larger count appends the extra amount and an equal count restores the plain name; a
        // smaller count leaves the view unchanged. Example: order count 3 and "5" with rate 10
        // append +20 followed by the currency name.
        if (count > order.getCount()) {
            PriceRate rate = RechargeConfig.getInstance().getCurrency();
            // 当游戏传有商品名称，则显示游戏传来的商品名称
            // 游戏没传（商品名称字段为空）时候则商品名称默认显示商品金额
            String productName;
            if (hasPayInfo()) {
                productName = order.getProductName();
            } else {
                productName = order.getCount() * rate.getRate() + rate.getCurrencyName();
            }
            // 商品金额为原商品金额+增加的金额
            String totalName = productName + "+"
                    + (count - order.getCount()) * rate.getRate()
                    + rate.getCurrencyName();
            // 分档赠送时，要额外显示赠送的金额
            if (order.getRate() != null) {
                if (order.getRate().getType() == 3) {
                    if (order.getBonus() != null) {
                        String bonus = order.getBonus().getBonusValue()
                                * rate.getRate() + rate.getCurrencyName();
                        // 追加显示赠送的金额
                        totalName += "+<font color='#fe9515'>" + bonus + "</font>";
                    }
                }
            }
            // The sum view is not touched here; callers update it separately, for example with
            // showSumText.
            productNameView.setText(Html.fromHtml(totalName));
        } else if (count == order.getCount()) {
            // 回复成原来的商品名称
            showProductName();
        }
    }

    protected void showUnit() {
        // Read again from the channel info so the shown unit matches payType even if a subclass
        // changed the field.
        this.unit = this.payType.info.unit;
        // 设置购买单位
        TextView unitView = (TextView) findView("unit");
        if (unitView != null) {
            unitView.setText(unit);
        }
    }

    /**
     * 显示用户名
     */
    protected void showAccount() {
        // Subclasses may override getAccountView to use another view; the view is made visible
        // only when it exists.
        TextView tvAccount = getAccountView();
        if (tvAccount != null) {
            tvAccount.setVisibility(View.VISIBLE);
            tvAccount.setText(order.getAccount());
        }
    }

    protected TextView getAccountView() {
        return (TextView) findView("rec_account");
    }

    /**
     * 显示客服热线
     */
    public void showHotline() {
        TextView telephone = (TextView) this.findView("sdk_telephone");
        if (telephone != null) {
            // Without channel info the hotline view keeps its layout text and gets no underline.
            if (payType == null) {
                return;
            }
            // 显示下划线表明是按钮
            telephone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // The text comes from a fixed string resource, not from the channel info.
            telephone.setText(getStringRes("m4399_rec_hotline_4399"));
        }
    }

    /**
     * 显示使用说明的链接
     */
    protected void showInstruction() {
        // 显示详情
        TextView detail = (TextView) findView("sdk_instruction");
        if (detail != null) {
            // 显示下划线表明是按钮
            detail.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            // An empty instruction title keeps the layout's own text, though the underline is
            // still applied.
            String insTitle = this.payType.info.insTitle;
            if (!StringUtils.isEmpty(insTitle)) {
                detail.setText(insTitle);
            }
        }
    }

    protected void submitPay() {
        // Set productName; a layout without the view keeps the order's own name.
        if (productNameView != null) {
            // The name is copied even when the request is later throttled or there is no
            // processor.
            order.setProductName(productNameView.getText().toString());
        }

        if (null != payProcessor) {
            // Avoid too frequent requests
            if (!checkNotTooFrequent()) {
                return;
            }

            // Bind callback, then pay
            payProcessor.pay(order, new PayCallback() {
                @Override
                public void onPushFragment(BaseFragment frag, int page) {
                    navigator.pushResultFragment(frag, page);
                }

                @Override
                public void onPushResultFragment(BaseFragment newFragment, int newPage) {
                    navigator.pushResultFragment(newFragment, newPage);
                }
            });
        }

    }
}
