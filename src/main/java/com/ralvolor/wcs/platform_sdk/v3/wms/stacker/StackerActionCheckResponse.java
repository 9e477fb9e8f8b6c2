package com.ralvolor.wcs.platform_sdk.v3.wms.stacker;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * Both statuses are primitive ints defaulting to 0, which the field comment lists as success. A
 * response whose status is never set therefore reads as success for both containers.
 */
public class StackerActionCheckResponse extends BaseResponse{
	private static final long serialVersionUID = 1L;
	/**
	 * Only the field comment defines the codes 0 to 9. Nothing here checks the range, so any int
	 * can be stored.
	 */
	private int container1Status = 0;			//=装载物1验收是否成功	0:成功   1站位异常（当前站位无票号）, 2票货不符（配盘对接取消，发送物料信息，移库位前端校验）, 3码垛后校验成功， 4票货不符重量异常(重量超规格) 5 票货不符重量异常(重量低规格)	 6码垛未完成, 7分票标不匹配, 8层次错误, 9里面件数错误
	/**
	 * This defaults to null, so callers printing or comparing it must allow for a missing
	 * description.
	 */
	private String container1Description = null;	//=装载物描述	0:成功   1站位异常（当前站位无票号）, 2票货不符（配盘对接取消，发送物料信息，移库位前端校验）, 3码垛后校验成功， 4票货不符重量异常(重量超规格) 5 票货不符重量异常(重量低规格)	 6码垛未完成, 7分票标不匹配, 8层次错误, 9里面件数错误
	private int container2Status = 0;			//=装载物2验收是否成功	0:成功   1站位异常（当前站位无票号）, 2票货不符（配盘对接取消，发送物料信息，移库位前端校验）, 3码垛后校验成功， 4票货不符重量异常(重量超规格) 5 票货不符重量异常(重量低规格)	 6码垛未完成, 7分票标不匹配, 8层次错误, 9里面件数错误
	private String container2Description = null;	//=装载物描述	0:成功   1站位异常（当前站位无票号）, 2票货不符（配盘对接取消，发送物料信息，移库位前端校验）, 3码垛后校验成功， 4票货不符重量异常(重量超规格) 5 票货不符重量异常(重量低规格)	 6码垛未完成, 7分票标不匹配, 8层次错误, 9里面件数错误
	
	public StackerActionCheckResponse() {
		super();
	}
	
	/**
	 * Parameters alternate status then description for container 1, followed by the same pair for
	 * container 2.
	 */
	public StackerActionCheckResponse(int container1Status, String container1Description, int container2Status,
			String container2Description) {
		super();
		this.container1Status = container1Status;
		this.container1Description = container1Description;
		this.container2Status = container2Status;
		this.container2Description = container2Description;
	}

	public int getContainer1Status() {
		return container1Status;
	}

	public void setContainer1Status(int container1Status) {
		this.container1Status = container1Status;
	}

	public String getContainer1Description() {
		return container1Description;
	}

	public void setContainer1Description(String container1Description) {
		this.container1Description = container1Description;
	}

	public int getContainer2Status() {
		return container2Status;
	}

	public void setContainer2Status(int container2Status) {
		this.container2Status = container2Status;
	}

	public String getContainer2Description() {
		return container2Description;
	}

	public void setContainer2Description(String container2Description) {
		this.container2Description = container2Description;
	}

	@Override
	public String toString() {
		return "StackerActionCheckResponse [container1Status=" + container1Status + ", container1Description="
				+ container1Description + ", container2Status=" + container2Status + ", container2Description="
				+ container2Description + "]";
	}
	
}
