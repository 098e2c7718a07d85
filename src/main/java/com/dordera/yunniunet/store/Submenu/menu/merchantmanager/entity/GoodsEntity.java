/*
 * Wraps one page of goods items in a BaseEntity, so it carries the base fields that the activities
 * read through getStatus and getMsg, plus a data block. That block holds the current page's items
 * and its paging counters, all as strings. GoodsData and GoodsItem are non-static inner classes,
 * so each instance is tied to an enclosing one: an item belongs to a GoodsData, and a GoodsData
 * belongs to a GoodsEntity.
 */
package com.dordera.yunniunet.store.Submenu.menu.merchantmanager.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

public class GoodsEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until setData is called, so callers going through getData().getDataList() must check
	 * both levels for null.
	 */
	private GoodsData data;

	public GoodsData getData() {
		return data;
	}

	public void setData(GoodsData data) {
		this.data = data;
	}

	/**
	 * A non-static inner class, so creating one from outside needs an enclosing GoodsEntity, as in
	 * entity.new GoodsData().
	 */
	public class GoodsData {

		/**
		 * Holds only the items of the current page, while totalRecord and totalPage describe the
		 * whole result set.
		 */
		private List<GoodsItem> dataList;
		private String pageNo;//当前页码
		private String pageSize;//显示条数
		/**
		 * Paging values are strings and must be parsed before use; for example, pageNo "2" with
		 * pageSize "10" works out to records 11 to 20 of totalRecord.
		 */
		private String totalRecord;//总条数
		private String totalPage;//总页数
		private String offset;
		
		public List<GoodsItem> getDataList() {
			return dataList;
		}
		public void setDataList(List<GoodsItem> dataList) {
			this.dataList = dataList;
		}
		public String getPageNo() {
			return pageNo;
		}
		public void setPageNo(String pageNo) {
			this.pageNo = pageNo;
		}
		public String getPageSize() {
			return pageSize;
		}
		public void setPageSize(String pageSize) {
			this.pageSize = pageSize;
		}
		public String getTotalRecord() {
			return totalRecord;
		}
		public void setTotalRecord(String totalRecord) {
			this.totalRecord = totalRecord;
		}
		public String getTotalPage() {
			return totalPage;
		}
		public void setTotalPage(String totalPage) {
			this.totalPage = totalPage;
		}
		public String getOffset() {
			return offset;
		}
		public void setOffset(String offset) {
			this.offset = offset;
		}



		/**
		 * Also non-static and nested inside GoodsData, so an item can only be created through a
		 * GoodsData instance, as in data.new GoodsItem().
		 */
		public class GoodsItem {

			private String eTicketId;//商品ID
			private String eTicketName;//商品名称
			private String eTicketPayType;//支付类型（支付方式）
			private String eTicketConsumeBegin;//消费开始时间
			private String eTicketConsumeEnd;//消费结束时间
			/**
			 * Three separate price strings are kept side by side; this class does not relate them
			 * or pick one for display.
			 */
			private String eTicketPriceAmoney;//D币金额
			private String eTicketPriceCash;
			private String eTicketImgUrl;//商品图片地址
			private String eTicketPriceDmoney;
			private String eTicketCode;
			/**
			 * The state is an unchecked string; no allowed values are defined here.
			 */
			private String eTicketState;
			
			public String geteTicketState() {
				return eTicketState;
			}
			public void seteTicketState(String eTicketState) {
				this.eTicketState = eTicketState;
			}
			public String geteTicketImgUrl() {
				return eTicketImgUrl;
			}
			public void seteTicketImgUrl(String eTicketImgUrl) {
				this.eTicketImgUrl = eTicketImgUrl;
			}
			public String geteTicketId() {
				return eTicketId;
			}
			public void seteTicketId(String eTicketId) {
				this.eTicketId = eTicketId;
			}
			public String geteTicketPayType() {
				return eTicketPayType;
			}
			public void seteTicketPayType(String eTicketPayType) {
				this.eTicketPayType = eTicketPayType;
			}
			public String geteTicketName() {
				return eTicketName;
			}
			public void seteTicketName(String eTicketName) {
				this.eTicketName = eTicketName;
			}
			public String geteTicketConsumeBegin() {
				return eTicketConsumeBegin;
			}
			public void seteTicketConsumeBegin(String eTicketConsumeBegin) {
				this.eTicketConsumeBegin = eTicketConsumeBegin;
			}
			public String geteTicketPriceAmoney() {
				return eTicketPriceAmoney;
			}
			public void seteTicketPriceAmoney(String eTicketPriceAmoney) {
				this.eTicketPriceAmoney = eTicketPriceAmoney;
			}
			public String geteTicketConsumeEnd() {
				return eTicketConsumeEnd;
			}
			public void seteTicketConsumeEnd(String eTicketConsumeEnd) {
				this.eTicketConsumeEnd = eTicketConsumeEnd;
			}
			public String geteTicketPriceCash() {
				return eTicketPriceCash;
			}
			public void seteTicketPriceCash(String eTicketPriceCash) {
				this.eTicketPriceCash = eTicketPriceCash;
			}
			public String geteTicketPriceDmoney() {
				return eTicketPriceDmoney;
			}
			public void seteTicketPriceDmoney(String eTicketPriceDmoney) {
				this.eTicketPriceDmoney = eTicketPriceDmoney;
			}
			public String geteTicketCode() {
				return eTicketCode;
			}
			public void seteTicketCode(String eTicketCode) {
				this.eTicketCode = eTicketCode;
			}

			
		}
	}
}
