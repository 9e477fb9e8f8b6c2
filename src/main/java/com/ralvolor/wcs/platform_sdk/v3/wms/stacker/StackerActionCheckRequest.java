/*
 * Request for a stacker action check on two containers at once. Each container has its own task
 * code, container code, origin and destination, held in fields suffixed 1 and 2, while the action
 * type and business type apply to both. Both type fields are free strings meant to hold
 * StackerActionType and StackerActionBusinessType values.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.stacker;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

public class StackerActionCheckRequest extends BaseRequest{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The 1 and 2 groups mirror each other field for field; nothing here ties them together or
	 * requires the second group to be filled, so a single-container check can leave task2Code
	 * through location2To null.
	 */
	private String task1Code; 				//=组托任务编号		
	private String container1Code;     		//=装载物编号	
	private String location1From; 			//=装载物起点	
	private String location1To;  			//=装载物目的地
	private String task2Code; 				//=组托任务编号		
	private String container2Code;     		//=装载物编号	
	private String location2From; 			//=装载物起点	
	private String location2To;  			//=装载物目的地	
	/**
	 * Defaults to put and before, so a request made with the no-argument constructor describes a
	 * put in the before phase until the setters change it; the ten-argument constructor overwrites
	 * both, with null if given null.
	 */
	private String actionType = StackerActionType.put;    					//=动作类型 	take  takeFinish  put  putFinish  	
	private String businessType = StackerActionBusinessType.before;    		//=业务类型 	before  after
	
	public StackerActionCheckRequest() {
		super();
	}
	
	/**
	 * Takes arguments in field order, group 1, then group 2, then the two types; all are String,
	 * so a misordered call compiles and silently swaps values.
	 */
	public StackerActionCheckRequest(String task1Code, String container1Code, String location1From, String location1To,
			String task2Code, String container2Code, String location2From, String location2To,
			String actionType, String businessType) {
		super();
		this.task1Code = task1Code;
		this.container1Code = container1Code;
		this.location1From = location1From;
		this.location1To = location1To;
		this.task2Code = task2Code;
		this.container2Code = container2Code;
		this.location2From = location2From;
		this.location2To = location2To;
		this.actionType = actionType;
		this.businessType = businessType;
	}

	public String getTask1Code(){
    	return task1Code;
    }
    public void setTask1Code(String task1Code){
    	this.task1Code = task1Code;
    }
    
    public String getContainer1Code() {
		return container1Code;
	}

	public void setContainer1Code(String container1Code) {
		this.container1Code = container1Code;
	}

	public String getLocation1From() {
		return location1From;
	}

	public void setLocation1From(String location1From) {
		this.location1From = location1From;
	}

	public String getLocation1To() {
		return location1To;
	}

	public void setLocation1To(String location1To) {
		this.location1To = location1To;
	}

	public String getTask2Code() {
		return task2Code;
	}

	public void setTask2Code(String task2Code) {
		this.task2Code = task2Code;
	}

	public String getContainer2Code() {
		return container2Code;
	}

	public void setContainer2Code(String container2Code) {
		this.container2Code = container2Code;
	}

	public String getLocation2From() {
		return location2From;
	}

	public void setLocation2From(String location2From) {
		this.location2From = location2From;
	}

	public String getLocation2To() {
		return location2To;
	}

	public void setLocation2To(String location2To) {
		this.location2To = location2To;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getBusinessType() {
		return businessType;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	@Override
	public String toString() {
		return "StackerActionCheckRequest [task1Code=" + task1Code + ", container1Code=" + container1Code
				+ ", location1From=" + location1From + ", location1To=" + location1To + ", task2Code=" + task2Code
				+ ", container2Code=" + container2Code + ", location2From=" + location2From + ", location2To="
				+ location2To + ", actionType=" + actionType + ", businessType=" + businessType + "]";
	}

}
