/*
 * Supplies CardTemplate objects to the Dagger object graph and fills in their injected fields.
 * attach looks up two bindings: one for the EntityDeliveryServiceParser, and one that performs
 * only Entity's field injection. getDependencies reports both bindings as member-injection
 * dependencies. get builds a CardTemplate with the no-argument constructor and passes it to
 * injectMembers, which sets the parser field and then runs Entity's member injection. attach must
 * run before get or injectMembers, because both bindings are null until then.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CardTemplate$$InjectAdapter extends Binding<CardTemplate> implements MembersInjector<CardTemplate>, Provider<CardTemplate>
    {
        private Binding<EntityDeliveryServiceParser> _entityParser;
        private Binding<Entity> supertype;

        public CardTemplate$$InjectAdapter()
        {
            // The first key is used to provide a CardTemplate and the members/ key to inject an
            // existing one; false marks the binding as not a singleton.
            super("com.adobe.ayv.model.CardTemplate", "members/com.adobe.ayv.model.CardTemplate", false, CardTemplate.class);
        }

        
        @Override
        public void attach(Linker linker)
        {
            _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("com.adobe.ayv.utils.EntityDeliveryServiceParser", CardTemplate.class, getClass().getClassLoader());
            // The members/ key asks only for Entity's field injection, not for a way to construct
            // an Entity.
            supertype = (Binding<Entity>)linker.requestBinding("members/com.adobe.ayv.model.Entity", CardTemplate.class, getClass().getClassLoader(), false, true);
        }

        
        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
        {
            injectMembersBindings.add(_entityParser);
            injectMembersBindings.add(supertype);
        }

        
        @Override
        public CardTemplate get()
        {
            CardTemplate result = new CardTemplate();
            injectMembers(result);
            return result;
        }

        
        @Override
        public void injectMembers(CardTemplate object)
        {
            object._entityParser = _entityParser.get();
            // The parent's fields are injected after this class's own parser field.
            supertype.injectMembers(object);
        }
    }
