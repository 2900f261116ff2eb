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
import com.solrirel.diagram.diagram.StyleSheet;

import lombok.Generated;

public class DefaultStyleSheetFactory {

    private static String highlightColor = "#FFFFFF00";
    private PathColorScheme model;

	public StyleSheet buildStyleSheet() {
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
		elementStyles.put(ROOT, ElementStyle.builder().backgroundColor(highlightColor).build()); 
		elementStyles.put(POSTIT, postItStyle());

		elementStyles.put(DONGLE, defaultNodeStyle());
		elementStyles.put(NODE_EXTERNAL_LABEL, defaultNodeStyle());
		connectionStyles.put(CONNECTION_LABEL, connectionLabelStyle());
		return new StyleSheet(model, elementStyles, connectionStyles);
	}
	
	private ElementStyle defaultNodeStyle() {
		return ElementStyle.builder().build(); 
	}

	private ConnectionStyle connectionLabelStyle() {
		return ConnectionStyle.builder().build();
	}

	private ElementStyle postItStyle() {
		return ElementStyle.builder()
				.shape(ShapeType.RECTANGLE)
				.width(250)
				.height(100)
				.textWidth(65)
				.backgroundColor(ColorPreference.POSTIT_BACKGROUND_COLOR.getColor(model))
				.textColor(ColorPreference.POSTIT_TEXT_COLOR.getColor(model))
				.borderWidth(1)
				.borderColor(ColorPreference.POSTIT_BACKGROUND_COLOR.getColor(model))
				.emphasized(true)
				.build();
	}

	private ElementStyle controlVariableStyle() {
		return ElementStyle.builder()
				.shape(ShapeType.RECTANGLE)
				.width(50)
				.height(50)
				.textWidth(65)
				.backgroundColor(ColorPreference.CONTROL_VARIABLE_BACKGROUND_COLOR.getColor(model))
				.textColor(ColorPreference.CONTROL_VARIABLE_INNER_TEXT_COLOR.getColor(model))
				.borderWidth(1)
				.borderColor(ColorPreference.CONTROL_VARIABLE_BORDER_COLOR.getColor(model))
				.emphasized(true)
				.labelStyle(LabelStyle.builder()
						.backgroundColor(ColorPreference.CONTROL_VARIABLE_BACKGROUND_COLOR.getColor(model))
						.textColor(ColorPreference.CONTROL_VARIABLE_LABEL_COLOR.getColor(model))
						.visible(true)
						.borderWidth(1)
						.build())
				.build();
	}
	
	private ElementStyle regressionDependentStyle() {
		return ElementStyle.builder()
				.shape(ShapeType.RECTANGLE)
				.width(120)
				.height(80) 
				.textWidth(150)
				.backgroundColor(ColorPreference.REGRESSION_DEPENDENT_BACKGROUND_COLOR.getColor(model))
				.textColor(ColorPreference.REGRESSION_DEPENDENT_INNER_TEXT_COLOR.getColor(model))
				.borderWidth(1)
				.borderColor(ColorPreference.REGRESSION_DEPENDENT_BORDER_COLOR.getColor(model))
				.emphasized(true)
				.build();
	}

	private ElementStyle regressionInterceptStyle() {
		return ElementStyle.builder()
				.shape(ShapeType.RECTANGLE)
				.width(120)
				.height(40) 
				.textWidth(100)
				.backgroundColor(ColorPreference.REGRESSION_INTERCEPT_BACKGROUND_COLOR.getColor(model))
				.textColor(ColorPreference.REGRESSION_INTERCEPT_INNER_TEXT_COLOR.getColor(model))
				.borderWidth(1)
				.borderColor(ColorPreference.REGRESSION_INTERCEPT_BORDER_COLOR.getColor(model))
				.emphasized(true)
				.build();
	}

	private ElementStyle errorTermStyle() {
		return ElementStyle.builder()
				.shape(ShapeType.CIRCLE)
				.width(28)
				.height(28)
				.textWidth(20)
				.textColor(ColorPreference.ERROR_TERM_INNER_TEXT_COLOR.getColor(model))
				.backgroundColor(ColorPreference.ERROR_TERM_BACKGROUND_COLOR.getColor(model))
				.fontSizeOffset(-3)
				.borderWidth(1)
				.borderColor(ColorPreference.ERROR_TERM_BORDER_COLOR.getColor(model))
				.labelStyle(LabelStyle.builder().build())
				.build();
	}
	
	private ElementStyle indicatorStyle() {
		return ElementStyle.builder()
				.shape(ShapeType.RECTANGLE)
				.width(70)
				.height(25)
				.textWidth(20)
				.textColor(ColorPreference.INDICATOR_INNER_TEXT_COLOR.getColor(model))
				.backgroundColor(ColorPreference.INDICATOR_BACKGROUND_COLOR.getColor(model))
				.borderWidth(1)
				.borderColor(ColorPreference.INDICATOR_BORDER_COLOR.getColor(model))
				.labelStyle(LabelStyle.builder()
						.textColor(ColorPreference.INDICATOR_INNER_TEXT_COLOR.getColor(model))
						.build())
				.build();
	}

	private ElementStyle quadraticEffectNodeStyle() {
		return ElementStyle.builder()
				.shape(ShapeType.RECTANGLE)
				.width(40)
				.height(40)
				.textWidth(65)
				.backgroundColor(ColorPreference.QUADRATIC_EFFECT_BACKGROUND_COLOR.getColor(model))
				.textColor(ColorPreference.QUADRATIC_EFFECT_INNER_TEXT_COLOR.getColor(model))
				.borderWidth(1)
				.borderColor(ColorPreference.QUADRATIC_EFFECT_BORDER_COLOR.getColor(model))
				.emphasized(true)
				.labelStyle(LabelStyle.builder()
						.backgroundColor(highlightColor)
						.visible(true)
						.borderWidth(1)
						.build())
				.build();
	}	
	
	private ElementStyle quadraticEffectCircleStyle() {
		return ElementStyle.builder()
				.shape(ShapeType.CIRCLE)
				.width(40)
				.height(40)
				.textWidth(65)
				.backgroundColor(ColorPreference.QUADRATIC_EFFECT_BACKGROUND_COLOR.getColor(model))
				.textColor(ColorPreference.QUADRATIC_EFFECT_INNER_TEXT_COLOR.getColor(model))
				.borderWidth(1)
				.borderColor(ColorPreference.QUADRATIC_EFFECT_BORDER_COLOR.getColor(model))
				.emphasized(true)
				.labelStyle(LabelStyle.builder()
						.backgroundColor(highlightColor)
						.visible(true)
						.borderWidth(1)
						.build())
				.build();
	}	

	private ElementStyle gaussianCopulaStyle() {
		return ElementStyle.builder()
				.shape(ShapeType.CIRCLE)
				.width(40)
				.height(40)
				.textWidth(65)
				.backgroundColor(ColorPreference.GAUSSIAN_COPULA_BACKGROUND_COLOR.getColor(model))
				.textColor(ColorPreference.GAUSSIAN_COPULA_INNER_TEXT_COLOR.getColor(model))
				.borderWidth(1)
				.borderColor(ColorPreference.GAUSSIAN_COPULA_BORDER_COLOR.getColor(model))
				.emphasized(true)
				.labelStyle(LabelStyle.builder()
						.backgroundColor(highlightColor)
						.visible(true)
						.borderWidth(1)
						.build())
				.build();
	}	
	
	private ElementStyle constructStyle() {
		return ElementStyle.builder()
				.shape(ShapeType.RECTANGLE)
				.width(50)
				.height(50)
				.textWidth(100)
				.backgroundColor(ColorPreference.CONSTRUCT_BACKGROUND_COLOR.getColor(model))
				.textColor(ColorPreference.CONSTRUCT_INNER_TEXT_COLOR.getColor(model))
				.emphasized(true)
				.borderWidth(1)
				.borderColor(ColorPreference.CONSTRUCT_BORDER_COLOR.getColor(model))
				.labelStyle(LabelStyle.builder()
						.textColor(ColorPreference.CONSTRUCT_LABEL_COLOR.getColor(model))
						.backgroundColor(highlightColor)
						.visible(true)
						.borderWidth(1)
						.build())
				.build();
	}
	
	private ElementStyle latentVariableStyle() {
		return ElementStyle.builder()
				.shape(ShapeType.CIRCLE)
				.width(70)
				.height(70)
				.textWidth(100)
				.backgroundColor(ColorPreference.CONSTRUCT_BACKGROUND_COLOR.getColor(model))
				.textColor(ColorPreference.CONSTRUCT_INNER_TEXT_COLOR.getColor(model))
				.emphasized(true)
				.borderWidth(1)
				.borderColor(ColorPreference.CONSTRUCT_BORDER_COLOR.getColor(model))
				.labelStyle(LabelStyle.builder()
						.textColor(ColorPreference.CONSTRUCT_LABEL_COLOR.getColor(model))
						.backgroundColor(highlightColor)
						.visible(true)
						.borderWidth(1)
						.build())
				.build();
	}
	
	private ConnectionStyle straightConnectionStyle(int connectionWidth) {
		return ConnectionStyle.builder()
				.setLineStyle(LineStyle.SOLID)
				.setRoutingStyle(RoutingStyle.STRAIGHT)
				.setSourceDecoration(ConnectionDecorationType.NONE)
				.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW)
				.setBorderColor( ColorPreference.CONNECTION_COLOR.getColor(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(ColorPreference.CONNECTIONLABEL_BACKGROUND_COLOR.getColor(model))
						.borderColor(ColorPreference.CONNECTIONLABEL_BACKGROUND_COLOR.getColor(model)) 
						.innerTextColor(ColorPreference.CONNECTIONLABEL_TEXT_COLOR.getColor(model)) 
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
				.setBorderColor( ColorPreference.CONNECTION_COLOR.getColor(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(ColorPreference.CONNECTIONLABEL_BACKGROUND_COLOR.getColor(model))
						.borderColor(ColorPreference.CONNECTIONLABEL_BACKGROUND_COLOR.getColor(model)) 
						.innerTextColor(ColorPreference.CONNECTIONLABEL_TEXT_COLOR.getColor(model)) 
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
				.setBorderColor(ColorPreference.CONNECTION_COLOR.getColor(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(ColorPreference.CONNECTIONLABEL_BACKGROUND_COLOR.getColor(model))
						.borderColor(ColorPreference.CONNECTIONLABEL_BACKGROUND_COLOR.getColor(model)) 
						.innerTextColor(ColorPreference.CONNECTIONLABEL_TEXT_COLOR.getColor(model)) 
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
				.setBorderColor(ColorPreference.CORRELATION_CONNECTION_COLOR.getColor(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(ColorPreference.CORRELATION_CONNECTIONLABEL_BACKGROUND_COLOR.getColor(model))
						.borderColor(ColorPreference.CORRELATION_CONNECTIONLABEL_BACKGROUND_COLOR.getColor(model)) 
						.innerTextColor(ColorPreference.CORRELATION_CONNECTIONLABEL_TEXT_COLOR.getColor(model)) 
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
				.setBorderColor(ColorPreference.ERROR_TERM_BORDER_COLOR.getColor(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(ColorPreference.ERROR_TERM_BACKGROUND_COLOR.getColor(model))
						.borderColor(ColorPreference.ERROR_TERM_BACKGROUND_COLOR.getColor(model)) 
						.innerTextColor(ColorPreference.ERROR_TERM_INNER_TEXT_COLOR.getColor(model)) 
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
				.setBorderColor(ColorPreference.MODERATOR_CONNECTION_COLOR.getColor(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(ColorPreference.MODERATOR_CONNECTIONLABEL_BACKGROUND_COLOR.getColor(model))
						.borderColor(ColorPreference.MODERATOR_CONNECTIONLABEL_BACKGROUND_COLOR.getColor(model)) 
						.innerTextColor(ColorPreference.MODERATOR_CONNECTIONLABEL_TEXT_COLOR.getColor(model))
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
				.setBorderColor(ColorPreference.GAUSSIAN_COPULA_BORDER_COLOR.getColor(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(ColorPreference.GAUSSIAN_COPULA_BACKGROUND_COLOR.getColor(model))
						.borderColor(ColorPreference.GAUSSIAN_COPULA_BACKGROUND_COLOR.getColor(model)) 
						.innerTextColor(ColorPreference.GAUSSIAN_COPULA_INNER_TEXT_COLOR.getColor(model)) 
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
				.setBorderColor(ColorPreference.QUADRATIC_EFFECT_BORDER_COLOR.getColor(model))
				.setBorderWidth(connectionWidth)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(ColorPreference.QUADRATIC_EFFECT_BACKGROUND_COLOR.getColor(model))
						.borderColor(ColorPreference.QUADRATIC_EFFECT_BACKGROUND_COLOR.getColor(model)) 
						.innerTextColor(ColorPreference.QUADRATIC_EFFECT_INNER_TEXT_COLOR.getColor(model)) 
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
				.setBorderColor( ColorPreference.CONTROL_VARIABLE_BORDER_COLOR.getColor(model))
				.setBorderWidth(2)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(ColorPreference.CONTROL_VARIABLE_BORDER_COLOR.getColor(model))
						.borderColor(ColorPreference.CONTROL_VARIABLE_BORDER_COLOR.getColor(model)) 
						.innerTextColor(ColorPreference.CONTROL_VARIABLE_INNER_TEXT_COLOR.getColor(model)) 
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
				.setBorderColor( ColorPreference.CONTROL_VARIABLE_BORDER_COLOR.getColor(model))
				.setBorderWidth(1)
				.setLabelLookAndFeel(ConnectionLabelLookAndFeel.builder()
						.backgroundColor(ColorPreference.CONTROL_VARIABLE_BORDER_COLOR.getColor(model))
						.borderColor(ColorPreference.CONTROL_VARIABLE_BORDER_COLOR.getColor(model)) 
						.innerTextColor(ColorPreference.CONTROL_VARIABLE_INNER_TEXT_COLOR.getColor(model)) 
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
