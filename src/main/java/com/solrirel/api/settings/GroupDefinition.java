/*
 * A named group of factor terms joined by one logic operator, AND unless set, with an id and a hit
 * count; Lombok generates accessors, equals and hashCode.
 */
package com.solrirel.api.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.solrirel.Settings;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GroupDefinition implements Settings {

    private String name;

    private List<FactorTerm> terms = new ArrayList<>();

    private UUID id;

    private Integer hits;

    private LogicOperator logic = LogicOperator.AND;

    public void addTerm(FactorTerm term) {
        terms.add(term);
    }

    public void removeTerm(FactorTerm term) {
        terms.remove(term);
    }

}
