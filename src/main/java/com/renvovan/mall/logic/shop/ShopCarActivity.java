/*
 * Shows the cart kept by the mall's shop-car provider as a list, with a running total and buttons
 * to settle, go back, change quantities and delete one or all items. initViews finds the views,
 * installs the adapter and shows the provider's total. queryData returns null and refreshToView is
 * empty, so no server query backs this screen; the adapter's createListData hands it the
 * provider's goods list instead. Each adapter notifyDataSetChanged recomputes the total through
 * listDataOnChanged and switches between the empty and non-empty layouts. Row button listeners are
 * kept as view tags and moved to the row's position on every bind.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.Action;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.ObjectFactory;
import com.renvovan.mall.Utility;
import com.renvovan.mall.shop.dto.Device;
import com.renvovan.mall.shop.dto.SODetail;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;

/**
 * 购物车页面。
 * 
 */
public class ShopCarActivity extends DataLoadableActivity
{
	
	private static final String TAG = ShopCarActivity.class.getSimpleName();
	
	private TextView viewAmountCurrency = null;
	private TextView viewAmount = null;
	private Button btnSettlement = null;
	private ListView listView;
	private DetailListAdapter listAdapter;
	
	/**
	 * Shown when the cart is empty. The adapter's notifyDataSetChanged swaps it with
	 * layoutForHasGoods, so one of the two is visible and the other gone.
	 */
	private ViewGroup layoutForNoGoods = null;
	private ViewGroup layoutForHasGoods = null; 
	
	/**
	 * Delete-all button in the header. The adapter sets its visibility, and sets its click
	 * listener only when the list has items.
	 */
	private Button delBtn = null; 
	private View backBtn = null;
	
	@Override
	protected void initViews(Bundle paramBundle) 
	{
		this.setContentView(R.layout.common_mall_shop_layout_shop_car);
		
		this.delBtn = (Button)findViewById(R.id.common_mall_shopcar_delbtn);
		
		this.backBtn = findViewById(R.id.common_mall_shop_car_back);
		this.viewAmountCurrency = (TextView)this.findViewById(R.id.common_mall_layout_shopcar_amountCurrentcyView);
		this.viewAmount = (TextView)this.findViewById(R.id.common_mall_layout_shopcar_amountView);
		this.btnSettlement = (Button)this.findViewById(R.id.common_mall_layout_shopcar_settlementBtn);
		this.listView = (ListView)this.findViewById(R.id.common_mall_layout_shopcar_listView);
		
		this.layoutForNoGoods = (ViewGroup)this.findViewById(R.id.common_mall_shop_layout_shop_car_noGoodsLL);
		this.layoutForHasGoods = (ViewGroup)this.findViewById(R.id.common_mall_shop_layout_shop_car_goodsLL);
		
		// The adapter override reads the views found above, so these lookups must come before it
		// is created and notified.
		listAdapter = new DetailListAdapter(this);
		this.listView.setAdapter(listAdapter);
		
		// Runs the adapter override once so the total, the empty or non-empty layout and the
		// delete-all button are right before first display.
		this.listAdapter.notifyDataSetChanged();
		
		// Turns off the base class's loading at creation; the rows come from the local cart
		// provider through the adapter.
		this.setLoadDataOnCreate(false);
		
		this.viewAmountCurrency.setText(Utility.DEFAULT_CURRENCY_TYPE_NAME);
		
		// The total is read from the cart provider rather than summed from the adapter rows.
		this.listDataOnChanged(MallGlobal.getMallProviderInstance(this).getRobotimeMall().getShopCarProvider().getGoodsAmount());
	}
	
	/**
	 * 刷新界面上显示的购物车总金额。
	 * 
	 * @param newAmount
	 */
	protected void listDataOnChanged(double newAmount)
	{
		// String.valueOf gives no rounding or currency formatting, so 12.5 shows as "12.5" and 10
		// shows as "10.0"; the currency name sits in viewAmountCurrency.
		this.viewAmount.setText(String.valueOf(newAmount));
	}
	
	@Override
	protected void initListeners()
	{
		this.btnSettlement.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(IntentFactory.createOrderComfirmActivityIntent(ShopCarActivity.this));
			}
		});
		
		this.backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ShopCarActivity.this.finish();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Re-reads the cart on every return to this screen, so the rows, total and layouts match
		// the provider's current state.
		this.listAdapter.notifyDataSetChanged();
	}


	@Override
	protected DataFromServer queryData(String... paramsForQuery)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object dataObj)
	{
		// 不需要做"下啦刷新"功能
	}

	/**
	 * Adapter over the cart items; its quantity and delete listeners act on rows by position and
	 * its notify override keeps the header and total in step.
	 */
	private class DetailListAdapter extends AListAdapter2<SODetail>
	{
		/**
		 * Starts at -1, meaning no row selected; it is read and written only through the two
		 * accessors below.
		 */
		protected int selectedListViewIndex = -1;
		
		public DetailListAdapter(Activity context)
		{
			super(context, R.layout.common_mall_shop_layout_shop_car_list_item);
		}
		
		@Override
		protected ArrayList<SODetail> createListData()
		{
			return MallGlobal.getMallProviderInstance(this.context).getRobotimeMall().getShopCarProvider().getGoodsInCar();
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent)
		{
			// A null itemView means a fresh row, which is inflated and gets new listeners; a
			// recycled row keeps the listeners stored in its button tags.
			final boolean newViewFlag = itemView == null;
			final SODetail soDetail = this.listData.get(position);
			
			if(newViewFlag)
				itemView = this.layoutInflater.inflate(this.itemResId, null);
			
			ImageView goodPicView = (ImageView)itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodPicView);
			TextView goodNameView = (TextView)itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodNameView);
			TextView goodDescView = (TextView)itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodDescView);
			
			EditText quantityEdit = (EditText)itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_quantityEdit);

			TextView priceCurrencyView = (TextView)itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_priceCurrencyView);
			TextView priceView = (TextView)itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_priceView);
			TextView amountCurrencyView = (TextView)itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_amountCurrencyView);
			TextView amountView = (TextView)itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_amountView);
			TextView colorDescView = (TextView)itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_colorDescView);
			
			View quantityPlusBtn = itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_quantityPlusBtn);
			View quantityReduceBtn = itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_quantityReduceBtn);
			Button itemDelBtn = (Button)itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_delBtn);
			TextView forSexView = (TextView)itemView.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_forSexView);
			
			// Listeners are made once per inflated row and kept in the button tags, so later binds
			// only update their position.
			if(newViewFlag)
			{
				ChangeQuantityClickListener plusClickListener = new ChangeQuantityClickListener(quantityEdit, 1);
				quantityPlusBtn.setOnClickListener(plusClickListener);
				quantityPlusBtn.setTag(plusClickListener);
				
				ChangeQuantityClickListener reduceClickListener = new ChangeQuantityClickListener(quantityEdit, -1);
				quantityReduceBtn.setOnClickListener(reduceClickListener);
				quantityReduceBtn.setTag(reduceClickListener);
				
				DeleteOnClickListener delClickListener = new DeleteOnClickListener();
				itemDelBtn.setOnClickListener(delClickListener);
				itemDelBtn.setTag(delClickListener);
			}

			// Name, description, picture and audience come from the goods provider by the item's
			// device id; quantity, price, amount and colour come from the cart item itself.
			Device device = MallGlobal.getMallProviderInstance(this.context).getRobotimeMall().getGoodsProvider().getDeviceById(soDetail.getDevice_id());			

			goodPicView.setImageResource(Utility.getDefaultGoodPreviewIconRes(device.getDevice_short_name()));
			goodNameView.setText(device.getDevice_short_name());
			goodDescView.setText(device.getDevice_desc());
			
			quantityEdit.setText(soDetail.getPurchase_quantity());
			priceCurrencyView.setText(Utility.DEFAULT_CURRENCY_TYPE_NAME);
			priceView.setText(soDetail.getPurchase_price());
			amountCurrencyView.setText(Utility.DEFAULT_CURRENCY_TYPE_NAME);
			amountView.setText(soDetail.getPurchase_amount());
			colorDescView.setText(soDetail.getColor_desc());
			
			forSexView.setText(String.valueOf(ObjectFactory.createForSexRenderer(ShopCarActivity.this).getNameById(device.getFor_sex())));
			
			// Moves the recycled row's listeners to this position; without it a reused row would
			// change or delete the item it showed before.
			ChangeQuantityClickListener reduceQuantityLsn = (ChangeQuantityClickListener)quantityReduceBtn.getTag();
			reduceQuantityLsn.setPosition(position);
			
			ChangeQuantityClickListener addQuantityLsn = (ChangeQuantityClickListener)quantityPlusBtn.getTag();
			addQuantityLsn.setPosition(position);
			
			DeleteOnClickListener delLsn = (DeleteOnClickListener)itemDelBtn.getTag();
			delLsn.setPosition(position);
			
			return itemView;
		}

		public int getSelectedListViewIndex()
		{
			return selectedListViewIndex;
		}

		public void setSelectedListViewIndex(int selectedListViewIndex)
		{
			this.selectedListViewIndex = selectedListViewIndex;
		}
		
		/**
		 * Position of the last quantity click, shared by every row's quantity listener and set
		 * just before it is used.
		 */
		private int loction;
		/**
		 * 增减商品数量按钮的事件监听器。
		 */
		private class ChangeQuantityClickListener implements View.OnClickListener
		{
			/**
			 * Stays 0 until getView calls setPosition; changeSl is the step, +1 for the plus
			 * button and -1 for the reduce button.
			 */
			private int position;
			private EditText editNumber;
			private int changeSl;
			
			public ChangeQuantityClickListener(EditText editNumber, int changeSl)
			{
				this.position = 0;
				this.changeSl = changeSl;
				this.editNumber = editNumber;
			}
			
			public void setPosition(int pos)
			{
				position = pos;
			}
			
			public void onClick(View v)
			{
				loction = this.position;
				
				// The new quantity comes from the text box, not the item, plus the step: text "1"
				// with reduce gives 0, which is refused with an error toast, so these buttons keep
				// a quantity of at least 1.
				int ch = CommonUtils.getIntValue(editNumber.getText().toString()) + changeSl;
				
				if(ch > 0)
				{
					SODetail sodItem = listData.get(loction);
					sodItem.setPurchase_quantity(String.valueOf(ch));
					// Rebinds the rows so the box shows the stored quantity, and refreshes the
					// total and layouts.
					notifyDataSetChanged();
				}
				else
				{
					WidgetUtils.showToast(layoutInflater.getContext(), $$(R.string.common_mall_shop_shop_car_good_list_count_validate), WidgetUtils.ToastType.ERROR);
				}

			}
		}
			
	
		/**
		 * 删除单个商品按钮的事件监听器。
		 */
		private class DeleteOnClickListener implements View.OnClickListener
		{
			int position = 0;
			
			public void setPosition(int pos)
			{
				position = pos;
			}
			
			@Override
			public void onClick(View v) 
			{
				// Removal runs only from the confirm action, using the position set when the row
				// was last bound.
				WidgetUtils.areYouSure(layoutInflater.getContext(), $$(R.string.common_mall_shop_shop_car_sure_delete), new Action()
				{
					@Override
					public void actionPerformed(Object param) 
					{
						removeItem(position);
					}
				});
			}
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			// Rebinds the rows first, then recomputes the total and picks the layout from
			// getCount.
			super.notifyDataSetChanged();
			
			// 要重新统计金额
			listDataOnChanged(MallGlobal.getMallProviderInstance(this.context).getRobotimeMall().getShopCarProvider().getGoodsAmount());
			
			// A count of zero shows the empty layout and hides delete-all; any other count does
			// the reverse.
			if(this.getCount() <= 0)
			{
				//——界面上无数据，显示空背景
				layoutForNoGoods.setVisibility(View.VISIBLE);
				layoutForHasGoods.setVisibility(View.GONE);	
				
				delBtn.setVisibility(View.GONE);
			}
			else
			{
				delBtn.setVisibility(View.VISIBLE);
				
				// 有数据才显示删除所有按钮
				//—— 界面上有数据，显示有数据时的背景
				layoutForNoGoods.setVisibility(View.GONE);
				layoutForHasGoods.setVisibility(View.VISIBLE);	

				// 删除所有
				delBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						WidgetUtils.areYouSure(layoutInflater.getContext(), $$(R.string.common_mall_shop_shop_car_sure_delete_all), new Action()
						{
							@Override
							public void actionPerformed(Object param)
							{
								// Walks from the last index down to 0, e.g. 2, 1, 0 for three
								// items, so each index still refers to an item when a removal
								// shifts the later ones.
								for (int i = listData.size()-1; i > -1; i--)
									removeItem(i);
							}
						});
					}
				});
				
			}
		}
	}
}
