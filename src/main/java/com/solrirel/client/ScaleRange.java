package com.solrirel.client;

import com.solrirel.api.settings.ScaleType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor @Getter
public class ScaleRange 
{
	private ScaleType unit;
	private Double min;
	private Double max;
}
