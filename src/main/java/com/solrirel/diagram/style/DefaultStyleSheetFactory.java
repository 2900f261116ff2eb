package com.solrirel.diagram.style;

import static com.solrirel.api.model.ModelElementType.*;

import java.util.HashMap;
import java.util.Map;

import com.solrirel.api.model.ConnectionDecorationType;
import com.solrirel.api.model.LineStyle;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelElementType.ShapeType;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.model.RoutingStyle;
import com.solrirel.api.preferences.ConnectionStyle;
import com.solrirel.api.preferences.ConnectionStyle.ConnectionLabelLookAndFeel;
import com.solrirel.diagram.core.ElementStyle;
import com.solrirel.diagram.core.ElementStyle.LabelStyle;
import com.solrirel.crypto.StyleColorRole;
import com.solrirel.diagram.core.ThemeTemplate;

import lombok.Generated;

public class DefaultStyleSheetFactory {

    private static String highlightColor = "#FFFFFF00";
    private PathColorScheme model;

	public ThemeTemplate buildStyleSheet() {
		Map<ModelElementType, ElementStyle> elementStyles = new HashMap<ModelElementType, ElementStyle>();
		Map<ModelElementType, ConnectionStyle> connectionStyles = new HashMap<>();
		
		// MM style definition.
		elementStyles.put(LATENT_VARIABLE, latentVariableStyle());
		elementStyles.put(GAUSSIAN_COPULA, gaussianCopulaStyle());
		elementStyles.put(QUADRATIC_EFFECT, quadraticEffectCircleStyle());
		elementStyles.put(STANDARD_MANIFEST_VARIABLE, indicatorStyle());
		connectionStyles.put(CONNECTION_BETWEEN_LV_AND_LV, straightConnectionStyle(2));
		connectionStyles.put(CONNECTION_BETWEEN_LV_AND_MV, straightConnectionStyle(1));
		connectionStyles.put(CONNECTION_FOR_PLS_MODERATION, moderatorConnectionStyle(2));
		connectionStyles.put(CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, gaussianCopulaConnectionStyle(2));
		connectionStyles.put(CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, quadraticConnectionStyle(2));
		

		// PM/Modeler style definition.
		elementStyles.put(PROCESS_MODEL_LATENT_VARIABLE, constructStyle());
		elementStyles.put(PROCESS_MODEL_CONTROL_VARIABLE, controlVariableStyle());
		elementStyles.put(PROCESS_MODEL_QUADRATIC_EFFECT, quadraticEffectNodeStyle());
		elementStyles.put(PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, indicatorStyle());

		connectionStyles.put(CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV, straightConnectionStyle(2));
		connectionStyles.put(CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV, undirectedConnectionStyle(1));
		connectionStyles.put(CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV, processControlConnectionStyle());
		connectionStyles.put(CONNECTION_BETWEEN_PROCESS_CV_AND_PROCESS_MV, controlConnectionStyle());
		connectionStyles.put(CONNECTION_FOR_PROCESS_MODERATION, moderatorConnectionStyle(2));
		connectionStyles.put(CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, quadraticConnectionStyle(2));
		
		
		// Multi Regression style definition.
		elementStyles.put(REGRESSION_DEPENDENT_VARIABLE, regressionDependentStyle());
		elementStyles.put(REGRESSION_INDEPENDENT_VARIABLE, indicatorStyle());
		elementStyles.put(REGRESSION_INTERCEPT, regressionInterceptStyle());
		connectionStyles.put(CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE, straightConnectionStyle(2));
		connectionStyles.put(CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT, dotConnectionStyle(2));
		
		// CBSEM style definition.
		elementStyles.put(CBSEM_LATENT_VARIABLE, latentVariableStyle());
		elementStyles.put(CBSEM_STANDARD_MANIFEST_VARIABLE, indicatorStyle());
		elementStyles.put(CBSEM_ERROR_TERM, errorTermStyle());
		connectionStyles.put(CBSEM_CONNECTION_FOR_MODERATION, moderatorConnectionStyle(2));
		connectionStyles.put(CBSEM_CONNECTION_BETWEEN_LV_AND_LV, straightConnectionStyle(2));
		connectionStyles.put(CBSEM_CONNECTION_BETWEEN_LV_AND_MV, straightConnectionStyle(1));
		connectionStyles.put(CBSEM_CONNECTION_BETWEEN_MV_AND_MV, straightConnectionStyle(1));
		connectionStyles.put(CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM, errorTermConnectionStyle(2));
		connectionStyles.put(CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM, errorTermConnectionStyle(1));
		connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV, correlationConnectionStyle(2));
		connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV, correlationConnectionStyle(1));
		connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV, correlationConnectionStyle(1));
		connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM, correlationConnectionStyle(1));
		connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV, correlationConnectionStyle(1));
		connectionStyles.put(CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV, correlationConnectionStyle(1));
		
	
		// GSCA style definition.
		elementStyles.put(GSCA_LATENT_VARIABLE, latentVariableStyle());
		elementStyles.put(GSCA_STANDARD_MANIFEST_VARIABLE, indicatorStyle());
		connectionStyles.put(GSCA_CONNECTION_BETWEEN_LV_AND_LV, straightConnectionStyle(2));
		connectionStyles.put(GSCA_CONNECTION_BETWEEN_LV_AND_MV, straightConnectionStyle(1));
		connectionStyles.put(CONNECTION_FOR_GSCA_MODERATION, moderatorConnectionStyle(2));
		
		// Other style definitions.
		elementStyles.put(ROOT, ElementStyle.builder().setBackgroundColor(highlightColor).build()); 
		elementStyles.put(POSTIT, postItStyle());

		elementStyles.put(DONGLE, defaultNodeStyle());
		elementStyles.put(NODE_EXTERNAL_LABEL, defaultNodeStyle());
		connectionStyles.put(CONNECTION_LABEL, connectionLabelStyle());
		return new ThemeTemplate(model, elementStyles, connectionStyles);
	}
	
	private ElementStyle defaultNodeStyle() {
		return ElementStyle.builder().build(); 
	}

	private ConnectionStyle connectionLabelStyle() {
		return ConnectionStyle.builder().build();
	}

	private ElementStyle postItStyle() {
		return ElementStyle.builder()
				.setShape(ShapeType.RECTANGLE)
				.setWidth(250)
				.setHeight(100)
				.setTextWidth(65)
				.setBackgroundColor(StyleColorRole.POSTIT_BACKGROUND_COLOR.toCssProperty(model))
				.setInnerTextColor(StyleColorRole.POSTIT_TEXT_COLOR.toCssProperty(model))
				.setBorderWidth(1)
				.setBorderColor(StyleColorRole.POSTIT_BACKGROUND_COLOR.toCssProperty(model))
				.setFontBold(true)
				.build();
	}

	private ElementStyle controlVariableStyle() {
		return ElementStyle.builder()
				.setShape(ShapeType.RECTANGLE)
				.setWidth(50)
				.setHeight(50)
				.setTextWidth(65)
				.setBackgroundColor(StyleColorRole.CONTROL_VARIABLE_BACKGROUND_COLOR.toCssProperty(model))
				.setInnerTextColor(StyleColorRole.CONTROL_VARIABLE_INNER_TEXT_COLOR.toCssProperty(model))
				.setBorderWidth(1)
				.setBorderColor(StyleColorRole.CONTROL_VARIABLE_BORDER_COLOR.toCssProperty(model))
				.setFontBold(true)
				.setLabelStyle(LabelStyle.builder()
						.setBackgroundColor(StyleColorRole.CONTROL_VARIABLE_BACKGROUND_COLOR.toCssProperty(model))
						.setInnerTextColor(StyleColorRole.CONTROL_VARIABLE_LABEL_COLOR.toCssProperty(model))
						.setVisible(true)
						.setBorderWidth(1)
						.build())
				.build();
	}
	
	private ElementStyle regressionDependentStyle() {
		return ElementStyle.builder()
				.setShape(ShapeType.RECTANGLE)
				.setWidth(120)
				.setHeight(80) 
				.setTextWidth(150)
				.setBackgroundColor(StyleColorRole.REGRESSION_DEPENDENT_BACKGROUND_COLOR.toCssProperty(model))
				.setInnerTextColor(StyleColorRole.REGRESSION_DEPENDENT_INNER_TEXT_COLOR.toCssProperty(model))
				.setBorderWidth(1)
				.setBorderColor(StyleColorRole.REGRESSION_DEPENDENT_BORDER_COLOR.toCssProperty(model))
				.setFontBold(true)
				.build();
	}

	private ElementStyle regressionInterceptStyle() {
		return ElementStyle.builder()
				.setShape(ShapeType.RECTANGLE)
				.setWidth(120)
				.setHeight(40) 
				.setTextWidth(100)
				.setBackgroundColor(StyleColorRole.REGRESSION_INTERCEPT_BACKGROUND_COLOR.toCssProperty(model))
				.setInnerTextColor(StyleColorRole.REGRESSION_INTERCEPT_INNER_TEXT_COLOR.toCssProperty(model))
				.setBorderWidth(1)
				.setBorderColor(StyleColorRole.REGRESSION_INTERCEPT_BORDER_COLOR.toCssProperty(model))
				.setFontBold(true)
				.build();
	}

	private ElementStyle errorTermStyle() {
		return ElementStyle.builder()
				.setShape(ShapeType.CIRCLE)
				.setWidth(28)
				.setHeight(28)
				.setTextWidth(20)
				.setInnerTextColor(StyleColorRole.ERROR_TERM_INNER_TEXT_COLOR.toCssProperty(model))
				.setBackgroundColor(StyleColorRole.ERROR_TERM_BACKGROUND_COLOR.toCssProperty(model))
				.setFontSize(-3)
				.setBorderWidth(1)
				.setBorderColor(StyleColorRole.ERROR_TERM_BORDER_COLOR.toCssProperty(model))
				.setLabelStyle(LabelStyle.builder().build())
				.build();
	}
	
	private ElementStyle indicatorStyle() {
		return ElementStyle.builder()
				.setShape(ShapeType.RECTANGLE)
				.setWidth(70)
				.setHeight(25)
				.setTextWidth(20)
				.setInnerTextColor(StyleColorRole.INDICATOR_INNER_TEXT_COLOR.toCssProperty(model))
				.setBackgroundColor(StyleColorRole.INDICATOR_BACKGROUND_COLOR.toCssProperty(model))
				.setBorderWidth(1)
				.setBorderColor(StyleColorRole.INDICATOR_BORDER_COLOR.toCssProperty(model))
				.setLabelStyle(LabelStyle.builder()
						.setInnerTextColor(StyleColorRole.INDICATOR_INNER_TEXT_COLOR.toCssProperty(model))
						.build())
				.build();
	}

	private ElementStyle quadraticEffectNodeStyle() {
		return ElementStyle.builder()
				.setShape(ShapeType.RECTANGLE)
				.setWidth(40)
				.setHeight(40)
				.setTextWidth(65)
				.setBackgroundColor(StyleColorRole.QUADRATIC_EFFECT_BACKGROUND_COLOR.toCssProperty(model))
				.setInnerTextColor(StyleColorRole.QUADRATIC_EFFECT_INNER_TEXT_COLOR.toCssProperty(model))
				.setBorderWidth(1)
				.setBorderColor(StyleColorRole.QUADRATIC_EFFECT_BORDER_COLOR.toCssProperty(model))
				.setFontBold(true)
				.setLabelStyle(LabelStyle.builder()
						.setBackgroundColor(highlightColor)
						.setVisible(true)
						.setBorderWidth(1)
						.build())
				.build();
	}	
	
	private ElementStyle quadraticEffectCircleStyle() {
		return ElementStyle.builder()
				.setShape(ShapeType.CIRCLE)
				.setWidth(40)
				.setHeight(40)
				.setTextWidth(65)
				.setBackgroundColor(StyleColorRole.QUADRATIC_EFFECT_BACKGROUND_COLOR.toCssProperty(model))
				.setInnerTextColor(StyleColorRole.QUADRATIC_EFFECT_INNER_TEXT_COLOR.toCssProperty(model))
				.setBorderWidth(1)
				.setBorderColor(StyleColorRole.QUADRATIC_EFFECT_BORDER_COLOR.toCssProperty(model))
				.setFontBold(true)
				.setLabelStyle(LabelStyle.builder()
						.setBackgroundColor(highlightColor)
						.setVisible(true)
						.setBorderWidth(1)
						.build())
				.build();
	}	

	private ElementStyle gaussianCopulaStyle() {
		return ElementStyle.builder()
				.setShape(ShapeType.CIRCLE)
				.setWidth(40)
				.setHeight(40)
				.setTextWidth(65)
				.setBackgroundColor(StyleColorRole.GAUSSIAN_COPULA_BACKGROUND_COLOR.toCssProperty(model))
				.setInnerTextColor(StyleColorRole.GAUSSIAN_COPULA_INNER_TEXT_COLOR.toCssProperty(model))
				.setBorderWidth(1)
				.setBorderColor(StyleColorRole.GAUSSIAN_COPULA_BORDER_COLOR.toCssProperty(model))
				.setFontBold(true)
				.setLabelStyle(LabelStyle.builder()
						.setBackgroundColor(highlightColor)
						.setVisible(true)
						.setBorderWidth(1)
						.build())
				.build();
	}	
	
	private ElementStyle constructStyle() {
		return ElementStyle.builder()
				.setShape(ShapeType.RECTANGLE)
				.setWidth(50)
				.setHeight(50)
				.setTextWidth(100)
				.setBackgroundColor(StyleColorRole.CONSTRUCT_BACKGROUND_COLOR.toCssProperty(model))
				.setInnerTextColor(StyleColorRole.CONSTRUCT_INNER_TEXT_COLOR.toCssProperty(model))
				.setFontBold(true)
				.setBorderWidth(1)
				.setBorderColor(StyleColorRole.CONSTRUCT_BORDER_COLOR.toCssProperty(model))
				.setLabelStyle(LabelStyle.builder()
						.setInnerTextColor(StyleColorRole.CONSTRUCT_LABEL_COLOR.toCssProperty(model))
						.setBackgroundColor(highlightColor)
						.setVisible(true)
						.setBorderWidth(1)
						.build())
				.build();
	}
	
	private ElementStyle latentVariableStyle() {
		return ElementStyle.builder()
				.setShape(ShapeType.CIRCLE)
				.setWidth(70)
				.setHeight(70)
				.setTextWidth(100)
				.setBackgroundColor(StyleColorRole.CONSTRUCT_BACKGROUND_COLOR.toCssProperty(model))
				.setInnerTextColor(StyleColorRole.CONSTRUCT_INNER_TEXT_COLOR.toCssProperty(model))
				.setFontBold(true)
				.setBorderWidth(1)
				.setBorderColor(StyleColorRole.CONSTRUCT_BORDER_COLOR.toCssProperty(model))
				.setLabelStyle(LabelStyle.builder()
						.setInnerTextColor(StyleColorRole.CONSTRUCT_LABEL_COLOR.toCssProperty(model))
						.setBackgroundColor(highlightColor)
						.setVisible(true)
						.setBorderWidth(1)
						.build())
				.build();
	}
	
	private ConnectionStyle straightConnectionStyle(int connectionWidth) {
		return ConnectionStyle.builder()
				.setLineStyle(LineStyle.SOLID)
				.setRoutingStyle(RoutingStyle.STRAIGHT)
				.setSourceDecoration(ConnectionDecorationType.NONE)
				.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW)
				.setBorderColor( StyleColorRole.CONNECTION_COLOR.toCssProperty(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(StyleColorRole.CONNECTIONLABEL_BACKGROUND_COLOR.toCssProperty(model))
						.borderColor(StyleColorRole.CONNECTIONLABEL_BACKGROUND_COLOR.toCssProperty(model)) 
						.innerTextColor(StyleColorRole.CONNECTIONLABEL_TEXT_COLOR.toCssProperty(model)) 
						.borderWidth(0)
						.build())		
				.build();
	}

	private ConnectionStyle dotConnectionStyle(int connectionWidth) {
		return ConnectionStyle.builder()
				.setLineStyle(LineStyle.DOT)
				.setRoutingStyle(RoutingStyle.STRAIGHT)
				.setSourceDecoration(ConnectionDecorationType.NONE)
				.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW)
				.setBorderColor( StyleColorRole.CONNECTION_COLOR.toCssProperty(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(StyleColorRole.CONNECTIONLABEL_BACKGROUND_COLOR.toCssProperty(model))
						.borderColor(StyleColorRole.CONNECTIONLABEL_BACKGROUND_COLOR.toCssProperty(model)) 
						.innerTextColor(StyleColorRole.CONNECTIONLABEL_TEXT_COLOR.toCssProperty(model)) 
						.borderWidth(0)
						.build())		
				.build();
	}
	
	private ConnectionStyle undirectedConnectionStyle(int connectionWidth) {
		return ConnectionStyle.builder()
				.setLineStyle(LineStyle.SOLID)
				.setRoutingStyle(RoutingStyle.STRAIGHT)
				.setSourceDecoration(ConnectionDecorationType.NONE)
				.setTargetDecoration(ConnectionDecorationType.NONE)
				.setBorderColor(StyleColorRole.CONNECTION_COLOR.toCssProperty(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(StyleColorRole.CONNECTIONLABEL_BACKGROUND_COLOR.toCssProperty(model))
						.borderColor(StyleColorRole.CONNECTIONLABEL_BACKGROUND_COLOR.toCssProperty(model)) 
						.innerTextColor(StyleColorRole.CONNECTIONLABEL_TEXT_COLOR.toCssProperty(model)) 
						.borderWidth(0)
						.build())		
				.build();
	}
	
	private ConnectionStyle correlationConnectionStyle(int connectionWidth) {
		return ConnectionStyle.builder()
				.setLineStyle(LineStyle.SOLID)
				.setRoutingStyle(RoutingStyle.CURVED)
				.setSourceDecoration(ConnectionDecorationType.ARROW)
				.setTargetDecoration(ConnectionDecorationType.ARROW)
				.setBorderColor(StyleColorRole.CORRELATION_CONNECTION_COLOR.toCssProperty(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(StyleColorRole.CORRELATION_CONNECTIONLABEL_BACKGROUND_COLOR.toCssProperty(model))
						.borderColor(StyleColorRole.CORRELATION_CONNECTIONLABEL_BACKGROUND_COLOR.toCssProperty(model)) 
						.innerTextColor(StyleColorRole.CORRELATION_CONNECTIONLABEL_TEXT_COLOR.toCssProperty(model)) 
						.borderWidth(0)
						.build())		
				.build();
	}
	
	private ConnectionStyle errorTermConnectionStyle(int connectionWidth) {
		return ConnectionStyle.builder()
				.setLineStyle(LineStyle.SOLID)
				.setRoutingStyle(RoutingStyle.STRAIGHT)
				.setSourceDecoration(ConnectionDecorationType.NONE)
				.setTargetDecoration(ConnectionDecorationType.DIAMOND)
				.setBorderColor(StyleColorRole.ERROR_TERM_BORDER_COLOR.toCssProperty(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(StyleColorRole.ERROR_TERM_BACKGROUND_COLOR.toCssProperty(model))
						.borderColor(StyleColorRole.ERROR_TERM_BACKGROUND_COLOR.toCssProperty(model)) 
						.innerTextColor(StyleColorRole.ERROR_TERM_INNER_TEXT_COLOR.toCssProperty(model)) 
						.borderWidth(0)
						.build())		
				.build();
	}
	
	private ConnectionStyle moderatorConnectionStyle(int connectionWidth) {
		return ConnectionStyle.builder()
				.setLineStyle(LineStyle.DOT)
				.setRoutingStyle(RoutingStyle.STRAIGHT)
				.setSourceDecoration(ConnectionDecorationType.NONE)
				.setTargetDecoration(ConnectionDecorationType.ARROW)
				.setBorderColor(StyleColorRole.MODERATOR_CONNECTION_COLOR.toCssProperty(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(StyleColorRole.MODERATOR_CONNECTIONLABEL_BACKGROUND_COLOR.toCssProperty(model))
						.borderColor(StyleColorRole.MODERATOR_CONNECTIONLABEL_BACKGROUND_COLOR.toCssProperty(model)) 
						.innerTextColor(StyleColorRole.MODERATOR_CONNECTIONLABEL_TEXT_COLOR.toCssProperty(model))
						.borderWidth(0)
						.build())		
				.build();
	}	

	private ConnectionStyle gaussianCopulaConnectionStyle(int connectionWidth) {
		return ConnectionStyle.builder()
				.setLineStyle(LineStyle.DOT)
				.setRoutingStyle(RoutingStyle.STRAIGHT)
				.setSourceDecoration(ConnectionDecorationType.NONE)
				.setTargetDecoration(ConnectionDecorationType.ARROW)
				.setBorderColor(StyleColorRole.GAUSSIAN_COPULA_BORDER_COLOR.toCssProperty(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(StyleColorRole.GAUSSIAN_COPULA_BACKGROUND_COLOR.toCssProperty(model))
						.borderColor(StyleColorRole.GAUSSIAN_COPULA_BACKGROUND_COLOR.toCssProperty(model)) 
						.innerTextColor(StyleColorRole.GAUSSIAN_COPULA_INNER_TEXT_COLOR.toCssProperty(model)) 
						.borderWidth(0)
						.build())		
				.build();
	}	
	
	private ConnectionStyle quadraticConnectionStyle(int connectionWidth) {
		return ConnectionStyle.builder()
				.setLineStyle(LineStyle.DOT)
				.setRoutingStyle(RoutingStyle.STRAIGHT)
				.setSourceDecoration(ConnectionDecorationType.NONE)
				.setTargetDecoration(ConnectionDecorationType.ARROW)
				.setBorderColor(StyleColorRole.QUADRATIC_EFFECT_BORDER_COLOR.toCssProperty(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(StyleColorRole.QUADRATIC_EFFECT_BACKGROUND_COLOR.toCssProperty(model))
						.borderColor(StyleColorRole.QUADRATIC_EFFECT_BACKGROUND_COLOR.toCssProperty(model)) 
						.innerTextColor(StyleColorRole.QUADRATIC_EFFECT_INNER_TEXT_COLOR.toCssProperty(model)) 
						.borderWidth(0)
						.build())		
				.build();
	}		
	
	private ConnectionStyle processControlConnectionStyle() {
		return ConnectionStyle.builder()
				.setLineStyle(LineStyle.SOLID)
				.setRoutingStyle(RoutingStyle.STRAIGHT)
				.setSourceDecoration(ConnectionDecorationType.NONE)
				.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW)
				.setBorderColor( StyleColorRole.CONTROL_VARIABLE_BORDER_COLOR.toCssProperty(model))
				.setBorderWidth(2)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(StyleColorRole.CONTROL_VARIABLE_BORDER_COLOR.toCssProperty(model))
						.borderColor(StyleColorRole.CONTROL_VARIABLE_BORDER_COLOR.toCssProperty(model)) 
						.innerTextColor(StyleColorRole.CONTROL_VARIABLE_INNER_TEXT_COLOR.toCssProperty(model)) 
						.borderWidth(0)
						.fontItalic(true)
						.build())		
				.build();
	}
	
	private ConnectionStyle controlConnectionStyle() {
		return ConnectionStyle.builder()
				.setLineStyle(LineStyle.SOLID)
				.setRoutingStyle(RoutingStyle.STRAIGHT)
				.setSourceDecoration(ConnectionDecorationType.NONE)
				.setTargetDecoration(ConnectionDecorationType.NONE)
				.setBorderColor( StyleColorRole.CONTROL_VARIABLE_BORDER_COLOR.toCssProperty(model))
				.setBorderWidth(1)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(StyleColorRole.CONTROL_VARIABLE_BORDER_COLOR.toCssProperty(model))
						.borderColor(StyleColorRole.CONTROL_VARIABLE_BORDER_COLOR.toCssProperty(model)) 
						.innerTextColor(StyleColorRole.CONTROL_VARIABLE_INNER_TEXT_COLOR.toCssProperty(model)) 
						.borderWidth(0)
						.fontItalic(true)
						.build())		
				.build();
	}	

    @Generated
    public DefaultStyleSheetFactory(PathColorScheme model) {
        this.model = model;
    }

}
