/*
 * Interface for option values that can give a readable description.
 */
package com.foeris.y.common.type;

/**
 * 选项类型：每个取值带一个可读的描述
 */
public interface OptionType {

	String description();
}
