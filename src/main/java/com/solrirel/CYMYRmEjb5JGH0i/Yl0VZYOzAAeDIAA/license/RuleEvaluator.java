package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.LogicOperator;
import com.solrirel.client.CellValue;
import com.solrirel.client.ZentitleProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class RuleEvaluator {

	/**
	 * Evaluate the rules on the given set of data. Return the indices of the cases that match the rules.
	 * @param indicators the indicators with their values per case
	 * @param group the group definition holding the terms and their logic
	 * @return the indices of the matching cases
	 */
	public static IntStream evaluate(List<ZentitleProvider> indicators, GroupDefinition group) {
		Map<String, List<CellValue>> indexedData = indicators.stream().collect(Collectors.toMap(ind -> ind.getName(), ind -> ind.getValues()));
		
		int sampleSize = indexedData.entrySet().iterator().next().getValue().size();
		
		// translate the terms into criteria
		List<FilterCriterion> criteria = group.getTerms().stream().map(term -> term.translate()).collect(Collectors.toList());
		
		return IntStream.range(0, sampleSize).filter(i -> {
			return evaluateLogic(group.getLogic(), criteria, 
					name -> Optional.ofNullable(indexedData.get(name)).map(list -> list.get(i)).orElse(null));
			});
		
	}

	private static boolean evaluateLogic(LogicOperator logic, List<FilterCriterion> criteria, Function<String, CellValue> values) {
		// and: all must be verified, or: at least one must be verified

		switch (logic) {
		case AND:
			return criteria.stream().filter(term -> term.isOk()).allMatch(term -> evaluateCriterion(term, values));
		case OR:
			return criteria.stream().filter(term -> term.isOk()).anyMatch(term -> evaluateCriterion(term, values));
		default:
			return false;
		}

	}
	
	private static boolean evaluateCriterion(FilterCriterion criterion, Function<String, CellValue> values) {
		CellValue indicatorValue = values.apply(criterion.getName());
		
		if(indicatorValue == null)
			return false;
		
		switch (criterion.getOperator()) {
		case GREATER_THAN:
			return isGreaterThan(criterion, indicatorValue);
		case LOWER_THAN:
			return isLowerThan(criterion, indicatorValue);
		case BETWEEN:
			return isBetween(criterion, indicatorValue);
		case NOT_BETWEEN:
			return !isBetween(criterion, indicatorValue);
		case EQUALS:
			return isEqual(criterion, indicatorValue);
		case NOT_EQUAL:
			return !isEqual(criterion, indicatorValue);
		default:
			throw new IllegalArgumentException();

		}
	}


	private static boolean isGreaterThan(FilterCriterion term, CellValue indicatorValue) {
		if(indicatorValue.isNumeric() && term.getNumValue() != null) {
			return indicatorValue.getNumber() > term.getNumValue();
		}
		return false;
	}

	private static boolean isLowerThan(FilterCriterion term, CellValue indicatorValue) {
		if(indicatorValue.isNumeric() && term.getNumValue() != null) {
			return indicatorValue.getNumber() < term.getNumValue();
		}
		return false;
	}

	private static boolean isBetween(FilterCriterion term, CellValue indicatorValue) {
		if(indicatorValue.isNumeric() && term.getNumValue() != null && term.getNumValue2() !=null) {
			Double value = indicatorValue.getNumber();
			return value >= term.getNumValue() && value <= term.getNumValue2();
		}
		return false;

	}

	private static boolean isEqual(FilterCriterion term, CellValue indicatorValue) {
		if(indicatorValue.isNumeric() && term.getNumValue() != null) {
			BigDecimal eq = BigDecimal.valueOf(term.getNumValue().doubleValue()).setScale(12, RoundingMode.HALF_UP);
			BigDecimal ie = BigDecimal.valueOf(indicatorValue.getNumber().doubleValue()).setScale(12, RoundingMode.HALF_UP);
			return ie.equals(eq);
		}
		
		return term.getTextValue().equals(indicatorValue.getText());
	}

}
