package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Class for representing numbers in scientific-notation.
 */
public class ScientificNotation {

 /**
  * Format a number in scientific notation with a signed exponent.
  * The mantissa always has two fraction digits.
  * @param number     Number
  * @param digits     Maximum fraction digits set on a number format that is not used for the result
  * @param exponent   Not used
  * @return Formatted string
  */
 public static String format(double number, int digits, int exponent) {
  final NumberFormat formatter = NumberFormat.getNumberInstance();
  final DecimalFormat decimalFormat =
    new DecimalFormat(" 0.00E00;-0.00E00");
  formatter.setMaximumFractionDigits(digits);
  return decimalFormat.format(number).replaceAll("E ", "E+");
 }
}
