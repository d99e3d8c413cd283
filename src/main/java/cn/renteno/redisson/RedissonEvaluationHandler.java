/*
 * Evaluates SpEL expressions, mainly against the arguments of an intercepted method.
 * analysisAnnoMethodParams builds a StandardEvaluationContext that holds each argument as a #name
 * variable, plus a resolver for @bean references. The aspects build it once per call and pass it
 * to getAnnoMethodArgsValueBySpel for each annotation attribute, so every expression sees the same
 * variables. The setter helpers add further variables to such a context.
 */
package cn.renteno.redisson;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@Component
public class RedissonEvaluationHandler {
	public static final String EVALUATION_KEY_HEADER = "header";
	public static final String EVALUATION_KEY_BODY = "body";

	@Autowired
	private ApplicationContext applicationContext;

    public <T> T getValueBySpel(String expression,Class<T> clazz){
        return getValueBySpel(null,expression,clazz);
    }

    /** 获取spel表达式的计算结果 */
    public <T> T getValueBySpel(StandardEvaluationContext evaluationContext,String expression,Class<T> clazz){
        // A fresh context has no argument variables and no bean resolver, so @bean references
        // cannot be resolved here.
        if(evaluationContext==null){
            evaluationContext = new StandardEvaluationContext();
        }
        // A new parser is created on each call, so the expression string is parsed again every
        // time.
        SpelExpressionParser parser = new SpelExpressionParser();
        // getValue converts the result to clazz; for example, "60" with Long.class gives 60L. A
        // failed conversion throws an EvaluationException.
        return parser.parseExpression(expression).getValue(evaluationContext, clazz);
    }

    public <T> T getAnnoMethodArgsValueBySpel(ProceedingJoinPoint jp, String expression,Class<T> clazz){
        return getAnnoMethodArgsValueBySpel(jp,null,expression,clazz);
    }

	/** 获取注解方法的参数名称和参数对象 并且获取spel表达式的计算结果 */
	public <T> T getAnnoMethodArgsValueBySpel(ProceedingJoinPoint jp, StandardEvaluationContext evaluationContext, String expression,Class<T> clazz) {
		//将参数名值放入spel上下文中

		if(evaluationContext==null){
            // When no context is supplied, the join point's arguments are bound first so that
            // #param references resolve.
            evaluationContext = analysisAnnoMethodParams(jp, null);
		}

		//计算表达式
		SpelExpressionParser parser = new SpelExpressionParser();
		return parser.parseExpression(expression).getValue(evaluationContext, clazz);
	}

	/** 获取注解方法的参数名称和参数对象,放置到spel的eval上下文中 */
	public StandardEvaluationContext analysisAnnoMethodParams(ProceedingJoinPoint jp, StandardEvaluationContext evaluationContext) {
		Signature sig = jp.getSignature();
		if (!(sig instanceof MethodSignature)) {
			// Only method join points supply the name and parameter types needed for the lookup
			// below.
			throw new IllegalArgumentException("Annotation Must On Method");
		}
		MethodSignature msig = (MethodSignature) sig;
		Class clazz = jp.getTarget().getClass();
		Method method;//从目标类上获取方法，以取得实现类方法的参数名
		try {
			// Looking up the method on the target's runtime class gives the implementation method
			// and its parameter names. getMethod finds public methods only, so a non-public
			// annotated method ends here in IllegalArgumentException.
			method = clazz.getMethod(msig.getName(), msig.getParameterTypes());
		}
		catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(String.format("%s No %s Method", clazz.getName(), msig.getName()));
		}

		Object [] args = jp.getArgs();

		//如果不存在要使用选择的EvaluationContext，则创建一个新的StandardEvaluationContext
		if(evaluationContext==null){
			evaluationContext = new StandardEvaluationContext();
		}

		//将参数名值放入eval/spel上下文中  方法的参数名
		DefaultParameterNameDiscoverer nameDiscoverer = new DefaultParameterNameDiscoverer();
		// Returns null when the parameter names cannot be discovered, and then no argument
		// variables are set.
		String[] parameterNames = nameDiscoverer.getParameterNames(method);
		if(parameterNames!=null) {
			for (int i = 0; i < parameterNames.length; i++) {
				// Pairs names with args by position; for example, method(String id, int n) called
				// with ("a", 2) gives #id = "a" and #n = 2.
				evaluationContext.setVariable(parameterNames[i], args[i]);
			}
		}

		// Lets expressions reach Spring beans as @beanName.
		evaluationContext.setBeanResolver(new BeanFactoryResolver(applicationContext));

		return evaluationContext;
	}

	/** variables 可用于向 spel eval 上下文中 放置自定义键值对 */
	public void setEvaluationContextVariableForObj(StandardEvaluationContext evaluationContext, Map<String, Object> variables) {
		// A null or empty map changes nothing; an existing variable with the same key is
		// overwritten.
		if(variables==null || variables.isEmpty()) return;
		for(Map.Entry<String,Object> entry : variables.entrySet()) {
			evaluationContext.setVariable(entry.getKey(), entry.getValue());
		}
	}

	public void setEvaluationContextVariableForStr(StandardEvaluationContext evaluationContext, Map<String, String> variables) {
		if(variables==null || variables.isEmpty()) return;
		for(Map.Entry<String,String> entry : variables.entrySet()) {
			evaluationContext.setVariable(entry.getKey(), entry.getValue());
		}
	}

	/** 向 spel eval 上下文中 放置自定义键值对 */
	public void setEvaluationContextVariable(StandardEvaluationContext evaluationContext, String key, Object value) {
		// Blank keys and null values are ignored rather than set.
		if(StringUtils.isBlank(key)|| value==null) return;
		evaluationContext.setVariable(key, value);
	}
}
