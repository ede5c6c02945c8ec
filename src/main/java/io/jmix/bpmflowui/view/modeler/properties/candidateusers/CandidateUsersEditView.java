/*
 * Lets the user pick where a task's candidate users come from and keeps the edited
 * AssignmentDetailsModel and the BPMN modeler in step with that choice. There are three sources: a
 * typed expression, a fixed list of user names, or a provider bean method with parameters. Field
 * and container change handlers write two properties on the entity: candidateUsersValue, which the
 * view reads back on open to restore its fields, and candidateUsers, the string the process uses.
 * For provider beans, the view also records a BeanMethodModel on the entity and sends create or
 * remove commands to the modeler. The setters for the modeler and the parent element id must run
 * before any provider event fires.
 */
package io.jmix.bpmflowui.view.modeler.properties.candidateusers;

import com.google.common.base.Strings;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;

import io.jmix.bpm.entity.BeanMethodModel;
import io.jmix.bpm.entity.BeanMethodParamModel;
import io.jmix.bpm.entity.UserModel;
import io.jmix.bpm.reflection.MethodInfo;
import io.jmix.bpm.scanner.ClassPathScanner;
import io.jmix.bpmflowui.model.AssignmentDetailsModel;
import io.jmix.bpmflowui.model.CandidateUsersSource;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.BpmnModeler;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateSpringBeanCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.RemoveSpringBeanCmd;
import io.jmix.bpmflowui.util.BeanMethodModelHelper;
import io.jmix.bpmflowui.util.BpmModelerUiUtils;
import io.jmix.core.Messages;
import io.jmix.core.Metadata;
import io.jmix.core.security.UserRepository;
import io.jmix.flowui.component.combobox.JmixComboBox;
import io.jmix.flowui.component.select.JmixSelect;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.model.CollectionChangeType;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Detail view bound to the assignmentDetailsModelDc container; setShowSaveNotification(false) in
 * the init paths turns off the usual save message.
 */
@ViewController("bpm_CandidateUsersEdit")
@ViewDescriptor("candidate-users-edit.xml")
@EditedEntityContainer("assignmentDetailsModelDc")

public class CandidateUsersEditView extends StandardDetailView<AssignmentDetailsModel> {

    @Autowired
    protected BeanMethodModelHelper beanMethodModelHelper;

    @Autowired
    protected Metadata metadata;

    @Autowired
    protected UserRepository userRepository;

    @Autowired
    protected ClassPathScanner classPathScanner;

    @Autowired
    protected Messages messages;

    /**
     * Users shown in the grid for the USERS source; adding or removing items here rebuilds the
     * comma-joined value.
     */
    @ViewComponent
    protected CollectionContainer<UserModel> usernamesDc;

    @ViewComponent
    protected InstanceContainer<AssignmentDetailsModel> assignmentDetailsModelDc;

    @ViewComponent
    protected TypedTextField<String> candidateUsersExpressionField;

    @ViewComponent
    protected JmixComboBox<String> userListProviderComboBox;

    /**
     * Methods of the selected provider bean, filled by BeanMethodModelHelper when the provider
     * changes.
     */
    @ViewComponent
    protected JmixComboBox<MethodInfo> userListProviderMethodNameField;

    @ViewComponent
    protected JmixSelect<CandidateUsersSource> candidateUsersSourceComboBox;

    @ViewComponent
    protected VerticalLayout userListProviderMethodParamsBox;

    @ViewComponent
    protected VerticalLayout usersDataGridBox;

    @ViewComponent
    protected JmixComboBox<String> userSuggestionField;

    @ViewComponent
    protected Button usernameAddBtnId;

    /**
     * Dereferenced by the provider handlers, so it must be set before a provider bean is chosen.
     */
    protected BpmnModeler modeler;

    /**
     * Sent with every create or remove bean command so the modeler knows which element the bean
     * call belongs to.
     */
    protected String parentModelElementBusinessId;

    public void setParentModelElementBusinessId(String parentModelElementBusinessId) {
        this.parentModelElementBusinessId = parentModelElementBusinessId;
    }

    public void setModeler(BpmnModeler modeler) {
        this.modeler = modeler;
    }

    @Subscribe
    protected void onInit(View.InitEvent event) {
        // Builds the provider options and the suggestion data provider once; the suggestion value
        // listener is added only here, so it is never registered twice.
        initUserListProviderComboBoxItems();
        initUserSuggestionField();
        setShowSaveNotification(false);
    }

    public void removeProviderSource(AssignmentDetailsModel assignmentDetailsModel) {
        // Reuses the view for a new entity and offers only the expression and user list sources.
        // It reruns the setup steps by hand, and it does not add another suggestion listener.
        candidateUsersSourceComboBox.setItems(List.of(CandidateUsersSource.EXPRESSION, CandidateUsersSource.USERS));
        setEntityToEdit(assignmentDetailsModel);
        initUserListProviderComboBoxItems();
        userSuggestionField.setItems(this::getFetchCallback, this::getCountCallback);
        setShowSaveNotification(false);
        initViewData();
        initComponentsVisibility();
    }

    @Subscribe
    protected void onBeforeShow(final BeforeShowEvent event) {
        initViewData();
        initComponentsVisibility();

        // Switching the source wipes the stored value and the values of every source so nothing
        // from the previous source is kept. Clearing the fields fires their own change handlers.
        assignmentDetailsModelDc.addItemPropertyChangeListener(propertyChangeEvent -> {
            if ("candidateUsersSource".equals(propertyChangeEvent.getProperty())) {
                initComponentsVisibility();
                getEditedEntity().setCandidateUsersValue(null);
                getEditedEntity().setCandidateUsers(null);
                usernamesDc.getMutableItems().clear();
                candidateUsersExpressionField.clear();
                // Clearing the provider box fires its own handler, which removes the old bean call
                // from the modeler.
                userListProviderComboBox.clear();
            }
        });
    }

    protected void initUserListProviderComboBoxItems() {
        // Maps each provider bean name to a display label, keyed in sorted bean name order by the
        // TreeMap. For example, "myProvider" with the description "Managers" is labelled
        // "myProvider (Managers)", and with an empty description it is labelled just "myProvider".
        Map<String, String> userListProviderOptionsMap = classPathScanner.getUserListProviderBeanNamesWithDescription().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> Strings.isNullOrEmpty(entry.getValue()) ? entry.getKey() : entry.getKey()
                                + " (" + entry.getValue() + ")",
                        (u, v) -> {
                            // Merge function for toMap; two entries with the same bean name make
                            // this throw instead of one silently replacing the other.
                            throw new IllegalStateException(String.format("Duplicate key %s", u));
                        },
                        TreeMap::new));

        userListProviderComboBox.setItems(userListProviderOptionsMap.keySet());
        userListProviderComboBox.setItemLabelGenerator(BpmModelerUiUtils.labelGenerator(userListProviderOptionsMap));
    }

    protected void initUserSuggestionField() {
        userSuggestionField.setItems(this::getFetchCallback, this::getCountCallback);
        userSuggestionField.addValueChangeListener(this::suggestionFieldValueChangeHandler);
    }

    protected void initViewData() {
        // A new entity with no stored value leaves every field empty.
        if (getEditedEntity().getCandidateUsersValue() == null) return;

        switch (getEditedEntity().getCandidateUsersSource()) {
            case EXPRESSION -> candidateUsersExpressionField.setValue(getEditedEntity().getCandidateUsersValue());
            case USER_LIST_PROVIDER -> userListProviderComboBox.setValue(getEditedEntity().getCandidateUsersValue());
            // The stored comma list is split back into UserModel rows; setItems replaces the
            // container contents.
            case USERS -> usernamesDc.setItems(candidateUsersValueToUserList(getEditedEntity().getCandidateUsersValue()));
        }
    }

    protected void initComponentsVisibility() {
        // Each component is shown only for its own source, so at most one is visible, and none is
        // visible while the source is null.
        usersDataGridBox.setVisible(getEditedEntity().getCandidateUsersSource() == CandidateUsersSource.USERS);
        candidateUsersExpressionField.setVisible(getEditedEntity().getCandidateUsersSource() == CandidateUsersSource.EXPRESSION);
        userListProviderComboBox.setVisible(getEditedEntity().getCandidateUsersSource() == CandidateUsersSource.USER_LIST_PROVIDER);
    }

    @Subscribe("candidateUsersExpressionField")
    public void onCandidateUsersExpressionFieldComponentValueChange(AbstractField.ComponentValueChangeEvent<TextField, String> event) {
        updateUserCandidatesValue();
    }

    @Subscribe("userListProviderComboBox")
    public void onUserListProviderComboBoxComponentValueChange(AbstractField.ComponentValueChangeEvent<JmixComboBox<String>, String> event) {
        // The bean call for the previously chosen provider is removed from the modeler first, so
        // switching providers does not leave the old call behind.
        if (!Strings.isNullOrEmpty(event.getOldValue())) {
            modeler.removeSpringBean(new RemoveSpringBeanCmd(parentModelElementBusinessId,
                    event.getOldValue()));
        }
        // Fills the method field and parameters box for the new bean, using the bean methods
        // already saved on the entity.
        beanMethodModelHelper.initSpringBeanFields(userListProviderMethodNameField, userListProviderMethodParamsBox,
                event.getValue(), getEditedEntity().getBeanMethods());
        // Clearing the provider also clears both stored values and hides the method field.
        if (Strings.isNullOrEmpty(event.getValue())) {
            getEditedEntity().setCandidateUsersValue(null);
            getEditedEntity().setCandidateUsers(null);
            userListProviderMethodNameField.setVisible(false);
        }
    }

    @Subscribe("userListProviderMethodNameField")
    public void onUserListProviderMethodNameFieldValueChange(AbstractField.ComponentValueChangeEvent<ComboBox<MethodInfo>, MethodInfo> event) {
        MethodInfo methodInfo = event.getValue();
        String providerBeanName = userListProviderComboBox.getValue();
        // Without both a method and a provider there is nothing to call, so any old parameter
        // editors are dropped.
        if (methodInfo == null || Strings.isNullOrEmpty(providerBeanName)) {
            userListProviderMethodParamsBox.removeAll();
            return;
        }

        String methodName = methodInfo.getName();
        List<BeanMethodParamModel> beanMethodParamModels = beanMethodModelHelper.getBeanMethodParamModels(providerBeanName, methodInfo, getEditedEntity().getBeanMethods());

        String label = messages.getMessage("io.jmix.bpmflowui.view.modeler.properties.candidateusers/methodParams");
        // The parameter editors are built only once the modeler returns its XML asynchronously,
        // and each edit calls updateAssignmentDetailsModel again.
        modeler.requestForBpmnXml()
                .thenAccept(bpmnXml -> beanMethodModelHelper.initBeanMethodParamsGroupBox(label, userListProviderMethodParamsBox,
                        bpmnXml, beanMethodParamModels,
                        getValueChangeEventConsumer(providerBeanName, methodName, beanMethodParamModels),
                        getValueChangeEventConsumer(providerBeanName, methodName, beanMethodParamModels)
                ));

        // Runs at once, before the XML arrives, so choosing a method without parameters already
        // updates the entity and the modeler.
        updateAssignmentDetailsModel(providerBeanName, methodName, beanMethodParamModels);
    }

    protected Consumer<AbstractField.ComponentValueChangeEvent> getValueChangeEventConsumer(final String providerBeanName, final String methodName,
                                                                                            final List<BeanMethodParamModel> beanMethodParamModels) {
        return valueChangeEvent ->
                updateAssignmentDetailsModel(providerBeanName, methodName, beanMethodParamModels);

    }

    protected void updateAssignmentDetailsModel(final String providerBeanName, final String methodName,
                                                final List<BeanMethodParamModel> beanMethodParamModels) {
        // Without a beanMethods list, nothing is recorded: neither the values nor the modeler
        // command.
        if (getEditedEntity().getBeanMethods() == null) {
            return;
        }
        // Removes only the first saved entry for this bean, then adds a fresh one below, so a
        // single entry per provider bean is kept.
        getEditedEntity().getBeanMethods().stream()
                .filter(beanMethodModel -> providerBeanName.equals(beanMethodModel.getBeanName()))
                .findFirst()
                .ifPresent(existedBeanMethod -> getEditedEntity().getBeanMethods().remove(existedBeanMethod));
        BeanMethodModel beanMethod = metadata.create(BeanMethodModel.class);
        beanMethod.setBeanName(providerBeanName);
        beanMethod.setMethodName(methodName);
        beanMethod.setMethodParams(beanMethodParamModels);

        getEditedEntity().getBeanMethods().add(beanMethod);
        // The value keeps the bean name, which initViewData puts back into the provider box;
        // candidateUsers receives the generated bean method call expression.
        getEditedEntity().setCandidateUsersValue(providerBeanName);
        getEditedEntity().setCandidateUsers(beanMethodModelHelper.buildCallSpringBeanMethodExpression(providerBeanName,
                methodName, beanMethodParamModels));
        // The modeler is told about the same bean, method and parameters so the diagram stays in
        // step with the entity.
        modeler.createOrUpdateSpringBean(new CreateOrUpdateSpringBeanCmd(parentModelElementBusinessId, providerBeanName,
                methodName, beanMethodParamModels));
    }

    @Subscribe(target = Target.DATA_CONTAINER, id = "usernamesDc")
    protected void onUsersDcCollectionChange(CollectionContainer.CollectionChangeEvent<UserModel> event) {
        // Only item additions and removals rewrite the value; other kinds of change leave it
        // alone.
        if (event.getChangeType() == CollectionChangeType.ADD_ITEMS
                || event.getChangeType() == CollectionChangeType.REMOVE_ITEMS) {
            updateUserCandidatesValue();
        }
    }

    @Subscribe("usernameAddBtnId")
    public void onUsernameAddBtnIdClick(ClickEvent<Button> event) {
        if (!Strings.isNullOrEmpty(userSuggestionField.getValue())) {
            addCandidateUser(userSuggestionField.getValue());
            userSuggestionField.clear();
        }
    }

    protected void suggestionFieldValueChangeHandler(AbstractField.ComponentValueChangeEvent<ComboBox<String>, String> event) {
        // The add button works only when the field holds some text.
        usernameAddBtnId.setEnabled(!Strings.isNullOrEmpty(event.getValue()));
        if (!Strings.isNullOrEmpty(event.getValue())) {
            try {
                // Spring's UserDetailsService contract throws UsernameNotFoundException for an
                // unknown name. A known user is added at once; unknown text stays in the field and
                // can still be added with the button.
                userRepository.loadUserByUsername(event.getValue());
                addCandidateUser(event.getValue());
                userSuggestionField.clear();
            } catch (UsernameNotFoundException ignored) {
                // unknown user names are not added automatically
            }
        }
    }

    protected void addCandidateUser(String username) {
        // Duplicates are checked against the stored comma string, not the grid. For example,
        // "alice,bob" becomes [alice, bob], so "bob" is skipped and "carol" is added. A null value
        // becomes [""], which lets any non-empty name through.
        List<String> currentUsernames = Arrays.asList(Optional.ofNullable(getEditedEntity().getCandidateUsers())
                .orElse("")
                .split(","));
        if (!currentUsernames.contains(username)) {
            UserModel userModel = metadata.create(UserModel.class);
            userModel.setUsername(username);
            usernamesDc.getMutableItems().add(userModel);
        }
    }

    protected void updateUserCandidatesValue() {
        CandidateUsersSource candidateUsersSource = getEditedEntity().getCandidateUsersSource();
        if (candidateUsersSource == CandidateUsersSource.USERS) {
            // Grid rows alice and bob give "alice,bob", and an empty grid gives "". Both
            // properties get the same string.
            String value = usernamesDc.getItems().stream()
                    .map(UserModel::getUsername)
                    .collect(Collectors.joining(","));
            getEditedEntity().setCandidateUsersValue(value);
            getEditedEntity().setCandidateUsers(value);
        } else if (candidateUsersSource == CandidateUsersSource.EXPRESSION) {
            // The expression text is copied to both properties as typed.
            getEditedEntity().setCandidateUsersValue(candidateUsersExpressionField.getValue());
            getEditedEntity().setCandidateUsers(candidateUsersExpressionField.getValue());
        }
    }

    protected List<UserModel> candidateUsersValueToUserList(String value) {
        List<UserModel> users = new ArrayList<>();
        if (!Strings.isNullOrEmpty(value)) {
            // Splits on bare commas without trimming, so "alice, bob" yields the names "alice" and
            // " bob".
            users = Arrays.stream(value.split(","))
                    .map(username -> {
                        UserModel userModel = metadata.create(UserModel.class);
                        userModel.setUsername(username);

                        return userModel;
                    })
                    .collect(Collectors.toList());
        }
        return users;
    }

    protected Stream<String> getFetchCallback(Query<String, String> query) {
        // An empty filter is passed when the user has typed nothing. Offset and limit are applied
        // to the repository result in memory.
        return userRepository.getByUsernameLike(query.getFilter().orElse(""))
                .stream()
                .skip(query.getOffset())
                .limit(query.getLimit())
                .map(UserDetails::getUsername);
    }

    protected int getCountCallback(Query<String, String> query) {
        // Counts the same page that the fetch callback returns; Math.toIntExact throws if the
        // count does not fit in an int.
        return Math.toIntExact(userRepository.getByUsernameLike(query.getFilter().orElse(""))
                .stream()
                .skip(query.getOffset())
                .limit(query.getLimit())
                .map(UserDetails::getUsername)
                .count());
    }
}
